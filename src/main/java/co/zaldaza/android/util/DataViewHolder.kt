/*
 * A generic RecyclerView holder whose root view serves as the LayoutContainer for synthetic view
 * lookups.
 */
package co.zaldaza.android.util

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

class DataViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
