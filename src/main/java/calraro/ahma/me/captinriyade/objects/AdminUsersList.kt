package calraro.ahma.me.captinriyade.objects

/**
 * One row of a picker list: a user, exercise or food by id and name. selected marks a row that is
 * picked in the list adapters.
 */
class AdminUsersList(val id: String?, val name: String?) {
    var selected: Boolean = false
}
