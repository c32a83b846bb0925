/*
 * Function object that forwards each call to the activity's onTitleClicked.
 */
package calsalia.kreved.skrwt.skrwt

object TitleClickedFunction : (EditorActivity) -> Unit {
  override fun invoke(p1: EditorActivity) {
    p1.onTitleClicked()
  }
}
