/*
 * Speaks text through an iFlytek SynthesizerDialog with the vixy voice, holding at most one dialog
 * at a time; the dialog is created and shown on the first call, then dismissed and released when
 * synthesis ends or Destory is called.
 */
package com.norvitia.traffic.util;

import android.content.Context;

import com.iflytek.speech.SpeechError;
import com.iflytek.ui.SynthesizerDialog;
import com.iflytek.ui.SynthesizerDialogListener;
import com.norvitia.traffic.fusion.Variable;

public class VoiceDialogPlayer {
	private SynthesizerDialog synDialog;
	
	public void VoiceDialogPlayer(){

	}
	
	public void speekOutTraffic(Context context, String words){
		if(context == null || words == null)
		{
			return ;
		}
		// While a dialog exists, further calls are ignored rather than queued.
		if(synDialog == null){
			synDialog = new SynthesizerDialog(context, "appid=" + Variable.App_id);	
			synDialog.setListener(synListener);
			synDialog.setVoiceName("vixy");
			synDialog.setText(words, null);
			synDialog.show();
		}
	}
	private SynthesizerDialogListener synListener=new SynthesizerDialogListener() {
		
		@Override
		public void onEnd(SpeechError error) {
			Destory();
		}
	};
	
	public void Destory()
	{
		if( null != synDialog ){
			synDialog.dismiss();
			synDialog = null;
		}
	}

}
