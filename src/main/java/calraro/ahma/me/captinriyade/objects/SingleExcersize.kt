package calraro.ahma.me.captinriyade.objects

/**
 * An exercise of a type, by name and id.
 */
class SingleExcersize(val name: String, val id: String)
