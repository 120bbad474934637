package calraro.ahma.me.captinriyade.objects

/**
 * An exercise of a user's day: its name and repetitions.
 */
class SingleUserExcersize(val name: String, val times: String)
