/*
 * Closes the bank-render progress dialog and asks the activity to render again.
 */
package calsalia.kreved.skrwt.skrwt

internal class RenderToBankDoneRunnable(private val outer: RenderToBankRunnable) : Runnable {
  override fun run () {
    outer.dialog.dismissAllowingStateLoss()
    outer.activity.requestRender()
  }
}
