/*
 * Uploads the app log and then, only if that succeeds, the devices log, with a loading dialog
 * during each step. An app-log failure ends with a failure dialog before the devices upload, and
 * an error in either step is shown through Helpers.displayError.
 */
package pl.solrora.ysh2.home;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;

public class LogUploader {
	public static void sendAppLog(BaseActivity act){
		act.showLoadingDialog();

		act.addObservable(AdapterSDK.getInstance().uploadAppLog()
				.success(success -> {
					act.closeLoadingDialog();
					if (success) {
						sendDevicesLog(act);
					} else {
						new DialogHelper(act, DialogHelper.DialogType.ATTENTION_SIGLE,
								R.string.log_upload, R.string.log_uploaded_failure).showNoResuleDialog();
					}
				})
				.error(error -> {
					act.closeLoadingDialog();
					Helpers.displayError(act, error);
				}));
	}

	private static void sendDevicesLog(BaseActivity act){
		act.showLoadingDialog();
		act.addObservable(AdapterSDK.getInstance().uploadDevicesLog()
				.success((success) -> {
					act.closeLoadingDialog();
					// Success or failure here picks the message of the one closing dialog.
					new DialogHelper(act, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.log_upload,
							success ? R.string.log_uploaded_success : R.string.log_uploaded_failure)
							.showNoResuleDialog();
				})
				.error(error -> {
					act.closeLoadingDialog();
					Helpers.displayError(act, error);
				}));
	}
}
