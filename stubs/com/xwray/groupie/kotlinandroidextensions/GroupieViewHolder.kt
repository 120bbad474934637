// Stand-in for Groupie's kotlin-android-extensions view holder (com.xwray:groupie-kotlin-android-extensions,
// not served): the same view holder, used as the adapter's type where the app imports it.
package com.xwray.groupie.kotlinandroidextensions

import android.view.View

class GroupieViewHolder(itemView: View) : com.xwray.groupie.GroupieViewHolder(itemView)
