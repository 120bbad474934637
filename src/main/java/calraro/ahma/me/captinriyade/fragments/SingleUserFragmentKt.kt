@file:JvmName("SingleUserFragmentKt")

package calraro.ahma.me.captinriyade.fragments

/**
 * These keys are private to this file. The fragment's arguments use "userid" and "name".
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
