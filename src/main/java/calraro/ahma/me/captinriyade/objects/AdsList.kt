package calraro.ahma.me.captinriyade.objects

/**
 * One ad in the ads list: its key, title and the address of its picture.
 */
class AdsList(val id: String, val name: String, val imgPath: String)
