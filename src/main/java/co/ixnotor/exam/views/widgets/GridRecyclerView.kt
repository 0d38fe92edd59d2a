/*
 * Supplies grid-aware layout animation parameters for each child, so a
 * GridLayoutAnimationController can animate by row and column when the layout manager is a
 * GridLayoutManager. In any other case the default ViewGroup parameters are used.
 */
package co.ixnotor.exam.views.widgets

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.GridLayoutAnimationController

class GridRecyclerView constructor(
        context: Context, attrs: AttributeSet)
    : RecyclerView(context, attrs) {

    // Gives grid layout animations the row and column of each child.
    override fun attachLayoutAnimationParameters(
            child: View,
            params: ViewGroup.LayoutParams, index: Int, count: Int) {
        val layoutManager = layoutManager
        if (adapter != null && layoutManager is GridLayoutManager) {
            val lParams = GridLayoutAnimationController.AnimationParameters()
            // Attached to the child's layout params, which is where the animation controller reads
            // them.
            params.layoutAnimationParameters = lParams
            lParams.count = count
            lParams.index = index

            lParams.columnsCount = layoutManager.spanCount
            // Rounded up, so a partial row is counted: 7 children in 3 columns gives 3 rows.
            lParams.rowsCount = (count + lParams.columnsCount - 1) / lParams.columnsCount

            // Counting from the end puts a partial row first, aligned to the right: with 7
            // children in 3 columns, index 0 gets column 2 and row 0, and index 1 gets column 0
            // and row 1.
            val invertedIndex = count - 1 - index
            lParams.column = lParams.columnsCount - 1 - invertedIndex % lParams.columnsCount
            lParams.row = lParams.rowsCount - 1 - invertedIndex / lParams.columnsCount
        } else {
            // Used when there is no adapter or the layout manager is not a grid.
            super.attachLayoutAnimationParameters(child, params, index, count)
        }
    }
}
