package calraro.ahma.me.captinriyade.objects

/**
 * One chat message as stored under chat/ and latest-messages/. Every property has a default so the
 * database can build it with no arguments; the names are the stored keys.
 */
data class ChatMessage(
    var id: String = "",
    var message: String = "",
    var sender: String = "",
    var is_read: Boolean = false,
    var date: String = ""
)
