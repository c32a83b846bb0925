/*
 * Function object that forwards each call to the activity's onLeftButtonClicked.
 */
package calsalia.kreved.skrwt.skrwt

object LeftButtonClickedFunction : (EditorActivity) -> Unit {
  override fun invoke(p1: EditorActivity) {
    p1.onLeftButtonClicked()
  }
}
