/*
 * Function object that forwards each call to the activity's onRightButtonClicked.
 */
package calsalia.kreved.skrwt.skrwt

object RightButtonClickedFunction : (EditorActivity) -> Unit {
  override fun invoke(p1: EditorActivity) {
    p1.onRightButtonClicked()
  }
}
