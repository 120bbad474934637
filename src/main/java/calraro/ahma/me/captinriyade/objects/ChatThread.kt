package calraro.ahma.me.captinriyade.objects

/**
 * One conversation in the threads list: a message of it and the other user's id and name.
 */
class ChatThread(val message: ChatMessage, val otherUserId: String, val otherUserName: String)
