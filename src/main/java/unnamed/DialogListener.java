/*
 * Callback that receives a DialogBox's result code together with the id the dialog was opened
 * with.
 */
package unnamed;

public interface DialogListener {
  void onDialogResult(int result, int dialogId);
}
