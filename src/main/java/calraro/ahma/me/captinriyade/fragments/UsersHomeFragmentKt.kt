package calraro.ahma.me.captinriyade.fragments

/**
 * These are private to this file, so UsersHomeFragment cannot read them.
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
