/*
 * Maps a ViewParent to its own parent, shared through GET_PARENT.
 */
package app.view

import android.view.ViewParent

class ParentGetter : (ViewParent) -> ViewParent? {
  override fun invoke(view: ViewParent): ViewParent? {
    return view.parent
  }

  companion object {
    val GET_PARENT = ParentGetter()
  }
}
