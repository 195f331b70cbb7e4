/*
 * Shows a full-screen dialog anchored to the bottom, where the user picks one of five report
 * types, edits a text, optionally attaches a photo and sends a traffic report. report() reads
 * latitude, longitude, roadName and bitmap as they stand when the send button is pressed, so
 * setLatLng, setRoadName and setBitMap only take effect if called before that. Sending starts the
 * photo upload, when a bitmap is set, and the report request one after the other, and fills
 * reportMap, which getReportInfo exposes. Replies come back through two Handlers that show server
 * messages, add the returned report id to reportMap, and either dismiss the dialog or re-enable
 * the send button.
 */
package com.norvitia.traffic.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.service.request.TrafficRequest;
import com.norvitia.traffic.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ReportDialog extends BaseDialog {

	private Context mContext;

	private View convertView;

	private ImageView jamIV;
	private ImageView accidentIV;
	private ImageView constructionIV;
	private ImageView happyIV;
	private ImageView sadIV;

	private ImageView uploadIV;
	private EditText inputET;
	private Button reportBtn;

	/**
	 * Photo file name, rebuilt in uploadImage on each tap of the upload button and sent with every
	 * report; it stays empty until that button is first tapped.
	 */
	private String picUrl = "";
	private String roadName = "";
	/**
	 * Attached picture set by setBitMap; when it is non-null, report() uploads it under picUrl
	 * before sending the report request.
	 */
	private Bitmap bitmap = null;

	/**
	 * Filled by report() and, after a reply with code "1", given a reportId; getReportInfo hands
	 * out this same map, so callers see later changes.
	 */
	private Map<String, Object> reportMap = new HashMap<String, Object>();

	/**
	 * Both are set together by setLatLng and stay null until then; they go into the request and
	 * reportMap as strings, unparsed.
	 */
	private String latitude;
	private String longitude;
	// 上报类型：100-104，对应五个表情按钮
	private int reportType = 103;

	/**
	 * Inflates dialog_report and wires its views; the layout must contain every id that initView
	 * looks up, or findViewById returns null and the listener calls fail.
	 */
	public ReportDialog(Context context, int theme) {
		super(context, theme);

		this.mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.dialog_report, null);

		setContentView(convertView);

		initView();
	}

	private void initView() {

		jamIV = (ImageView) convertView.findViewById(R.id.jam_iv);
		jamIV.setOnClickListener(this);
		accidentIV = (ImageView) convertView.findViewById(R.id.accident_iv);
		accidentIV.setOnClickListener(this);
		constructionIV = (ImageView) convertView.findViewById(R.id.construction_iv);
		constructionIV.setOnClickListener(this);
		happyIV = (ImageView) convertView.findViewById(R.id.happy_iv);
		happyIV.setOnClickListener(this);
		sadIV = (ImageView) convertView.findViewById(R.id.sad_iv);
		sadIV.setOnClickListener(this);

		uploadIV = (ImageView) convertView.findViewById(R.id.upload_iv);
		uploadIV.setOnClickListener(this);
		inputET = (EditText) convertView.findViewById(R.id.input_et);
		// Focus here, together with the visible soft-input mode set below, opens the keyboard on
		// the text field as the dialog appears.
		inputET.requestFocus();
		inputET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Moves the cursor to the end after every edit, so when clickExpression replaces
				// the text with a preset phrase, further typing continues after it rather than
				// wherever setText left the cursor.
				CharSequence charSequence = inputET.getText();
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}
			}
		});
		reportBtn = (Button) convertView.findViewById(R.id.report_btn);
		reportBtn.setOnClickListener(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		setFullScreen(true);
		setGravity(Gravity.BOTTOM);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// These are independent ifs; a view can match at most one of them, because each field
		// holds a different view.
		if (v == jamIV || v == accidentIV || v == constructionIV || v == happyIV || v == sadIV) {
			clickExpression(v);
		}

		if (v == uploadIV) {
			uploadImage();
		}

		if (v == reportBtn) {
			// Disabled so the report cannot be sent twice. Responses 310 and 311, and a 300
			// response with no code or that cannot be read, re-enable it. Any other 300 response
			// dismisses the dialog.
			reportBtn.setClickable(false);
			report();
		}
	}

	private void uploadImage() {
		// 照片文件命名
		picUrl = "report_" + Util.getDate("yyyyMMddHHmmss") + ".jpg";
		final PhotoDialog photoDialog = new PhotoDialog(mContext, R.style.AlertDialog);

		// Hides this dialog's content while the chooser is up; the dismiss listener below restores
		// it, and both button listeners call dismiss, so any choice or a cancel brings it back.
		convertView.setVisibility(View.GONE);

		photoDialog.show();
		photoDialog.setFirstBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoDialog.dismiss();
				// Asks a camera app to write the picture to picUrl in the external storage root;
				// the result goes to the Activity's onActivityResult with request code 2, not to
				// this dialog, and the cast needs mContext to be an Activity.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), picUrl)));
				((Activity) mContext).startActivityForResult(intent, 2);
			}
		});
		photoDialog.setSecondBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialog.dismiss();

				// Opens the gallery for any image type; the pick returns to the Activity with
				// request code 1.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				((Activity) mContext).startActivityForResult(intent, 1);
			}
		});

		photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				convertView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Sets reportType to 100 through 104 for jamIV, accidentIV, constructionIV, happyIV and sadIV
	 * and shows only the tapped icon in its clicked state. It also overwrites the text with that
	 * type's preset string: tapping accidentIV, for example, gives 101 and report_type2 and
	 * discards whatever was typed.
	 */
	private void clickExpression(View v) {
		if (jamIV == v) {
			reportType = 100;
			jamIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_jam_clicked));
			accidentIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_accident_unclicked));
			constructionIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_construction_unclicked));
			happyIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_happy_unclicked));
			sadIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_sad_unclicked));

			inputET.setText(R.string.report_type1);
		} else if (accidentIV == v) {
			reportType = 101;
			jamIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_jam_unclicked));
			accidentIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_accident_clicked));
			constructionIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_construction_unclicked));
			happyIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_happy_unclicked));
			sadIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_sad_unclicked));

			inputET.setText(R.string.report_type2);
		} else if (constructionIV == v) {
			reportType = 102;
			jamIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_jam_unclicked));
			accidentIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_accident_unclicked));
			constructionIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_construction_clicked));
			happyIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_happy_unclicked));
			sadIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_sad_unclicked));

			inputET.setText(R.string.report_type3);
		} else if (happyIV == v) {
			reportType = 103;
			jamIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_jam_unclicked));
			accidentIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_accident_unclicked));
			constructionIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_construction_unclicked));
			happyIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_happy_clicked));
			sadIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_sad_unclicked));

			inputET.setText(R.string.report_type4);
		} else if (sadIV == v) {
			reportType = 104;
			jamIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_jam_unclicked));
			accidentIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_accident_unclicked));
			constructionIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_construction_unclicked));
			happyIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_happy_unclicked));
			sadIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.expression_sad_clicked));

			inputET.setText(R.string.report_type5);
		}
	}

	public int getReportType() {
		return reportType;
	}

	public String getInput() {
		// Trimmed text from the field, passed through Util.stringProtect; report() reads it twice,
		// once for the request and once for reportMap.
		return Util.stringProtect(inputET.getText().toString().trim());
	}

	public void setRoadName(String value) {
		roadName = value;
	}

	/**
	 * 上报照片名称
	 */
	public String getImageName() {
		return picUrl;
	}

	/**
	 * The upload and the report request are both started without waiting for either reply; both
	 * carry picUrl as the picture name.
	 */
	private void report() {
		/**
		 * 上报
		 */
		if (bitmap != null) {
			uploadImg();
		}

		TrafficRequest trafficRequest = new TrafficRequest();

		LoginManager loginManager = new LoginManager(mContext);

		// A single timestamp is shared by the request and reportMap, so both carry the same
		// reportTime.
		String time = Util.getDate("yyyy-MM-dd HH:mm:ss");

		trafficRequest.insertTrafficReportInfo(LoginManager.getNickName(), loginManager.getLoginEmail(), loginManager.getMemberId(), picUrl, roadName, longitude, latitude, getInput(), reportType, time, insertTrafficReportInfoHandler);

		// The map is filled after the request starts; if the reply handler runs on the thread that
		// called report(), it cannot run before this method returns, so reportId is added to a
		// complete map.
		reportMap.put("nickName", LoginManager.getNickName());
		reportMap.put("reportType", reportType);
		reportMap.put("bLongitude", longitude);
		reportMap.put("bLatitude", latitude);
		reportMap.put("reportTime", time);
		reportMap.put("picUrl", picUrl);
		reportMap.put("reportContent", getInput());

	}

	@SuppressLint("HandlerLeak")
	private Handler insertTrafficReportInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// A non-String obj or unreadable JSON throws into the catch below.
					Map<String, Object> map = objectMapper.readValue((String) object, Map.class);

					if (map != null && map.get("code") != null) {
						if (map.get("code").toString().equals("1")) {
							// A code of "1" without an obj map throws a NullPointerException that
							// lands in the catch, so the button is re-enabled and the dialog stays
							// open.
							reportMap.put("reportId", Util.stringProtect(((Map<String, Object>) map.get("obj")).get("reportId")));
						}

						String msgString = Util.stringProtect(map.get("msg"));
						Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();

					} else {
						reportBtn.setClickable(true);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportBtn.setClickable(true);
					break;
				}

				// Reached for any non-null code, whether it signals success or not, after its
				// message has been shown.
				dismiss();
				break;
			case 310:
			case 311:
				reportBtn.setClickable(true);
				break;
			}
		}
	};

	public void setUploadBackground(int res) {
		uploadIV.setImageDrawable(mContext.getResources().getDrawable(res));
	}

	/**
	 * Uses the current picUrl and bitmap; replies arrive at imageHandler, and their outcome
	 * affects neither the send button nor the dismiss.
	 */
	public void uploadImg() {

		ReportManager reportManager = new ReportManager(mContext);
		reportManager.uploadImage(picUrl, bitmap, imageHandler);
	}

	/**
	 * Also switches the upload icon to photo_upload, even for a null bitmap, in which case
	 * report() skips the upload.
	 */
	public void setBitMap(Bitmap bitmap) {
		this.bitmap = bitmap;

		setUploadBackground(R.drawable.photo_upload);
	}

	@SuppressLint("HandlerLeak")
	private Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;

			switch (what) {

			// Only "000000" counts as success here. Any other code shows the server message. A
			// missing "msg" shows as an empty message.
			case 324:
				try {
					String json = msg.obj.toString();
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue(json, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String msgString = map.get("msg") == null ? "" : map.get("msg").toString();
						if (!"000000".equals(code)) {
							Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Returns the live map, not a copy; its keys are nickName, reportType, bLongitude, bLatitude,
	 * reportTime, picUrl, reportContent and, after a successful reply, reportId.
	 */
	public Map<String, Object> getReportInfo() {

		return reportMap;
	}

	/**
	 * Latitude comes first here, although the request takes longitude before latitude.
	 */
	public void setLatLng(String latitude, String longitude) {
		this.latitude = latitude;
		this.longitude = longitude;

	}

}
