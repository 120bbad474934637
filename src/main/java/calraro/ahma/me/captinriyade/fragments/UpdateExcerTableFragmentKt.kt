@file:JvmName("UpdateExcerTableFragmentKt")

package calraro.ahma.me.captinriyade.fragments

/**
 * File-private, so these keys don't clash with the same names elsewhere in the package.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
