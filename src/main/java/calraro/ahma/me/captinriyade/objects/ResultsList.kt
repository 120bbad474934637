package calraro.ahma.me.captinriyade.objects

/**
 * One picked exercise in a day's list: the day's label, the exercise name, its repetitions and its
 * place in the day.
 */
class ResultsList(val day: String, val name: String, val times: String, val order: Long?)
