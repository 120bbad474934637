package calraro.ahma.me.captinriyade.objects

/**
 * An ad as written under ads/<key>. pic is the address of its uploaded picture, or null.
 */
class Ad(
    val adTitle: String?,
    val date: String?,
    val adContent: String?,
    val userID: String?,
    val key: String?,
    val pic: String?
) {
    /**
     * The stored keys; a null value is left out.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "adID" to key,
        "adTitle" to adTitle,
        "adContent" to adContent,
        "date" to date,
        "userID" to userID,
        "pathToImage" to pic
    ).filterValues { it != null }.mapValues { it.value!! }
}
