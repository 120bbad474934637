package calraro.ahma.me.captinriyade.objects

/**
 * One exercise of a customer's day with its details and picture addresses. A data class, so the
 * same exercise read twice is equal and listed once.
 */
data class SingleUseSinglerExcersize(
    val name: String,
    val times: String,
    val order: Long?,
    val desc: String?,
    val move: String?,
    val picOne: String?,
    val picTwo: String?,
    val picThree: String?
)
