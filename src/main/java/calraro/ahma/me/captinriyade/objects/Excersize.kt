package calraro.ahma.me.captinriyade.objects

/**
 * An exercise as written under exercises/<key>, owned by userID. pic1 to pic3 are the addresses of
 * its pictures; a missing one is stored as "", which the readers take for no picture.
 */
class Excersize(
    val name: String?,
    val excerDesc: String?,
    val excerMove: String?,
    val userID: String?,
    val key: String?,
    val pic1: String?,
    val pic2: String? = null,
    val pic3: String? = null
) {
    fun toMap(): Map<String, Any> = mapOf(
        "id" to (key ?: ""),
        "name" to (name ?: ""),
        "user" to (userID ?: ""),
        "excerDesc" to (excerDesc ?: ""),
        "excerMove" to (excerMove ?: ""),
        "pic-1" to (pic1 ?: ""),
        "pic-2" to (pic2 ?: ""),
        "pic-3" to (pic3 ?: "")
    )
}
