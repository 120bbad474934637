package calraro.ahma.me.captinriyade.objects

/**
 * A food as written under foods/<key>. pic is the address of its uploaded picture, or null.
 */
class Food(
    val foodTitle: String?,
    val date: String?,
    val content: String?,
    val userID: String?,
    val key: String?,
    val pic: String?
) {
    /**
     * The stored keys; a null value is left out.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "foodID" to key,
        "foodTitle" to foodTitle,
        "content" to content,
        "date" to date,
        "userID" to userID,
        "pathToImage" to pic
    ).filterValues { it != null }.mapValues { it.value!! }
}
