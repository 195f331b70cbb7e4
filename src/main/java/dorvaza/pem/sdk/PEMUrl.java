package dorvaza.pem.sdk;

import android.util.Base64;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class PEMUrl {

	public static final String PEM_SCHEME="PEM://";
	
	public PEMInfo info;
	public Map<String,String> params;
	
	private String url;
	
	public String getUrl() {
		return url;
	}

	public PEMUrl(){
		info = new PEMInfo();
		params = new TreeMap<String,String>();
	}
	
	public static PEMUrl Decode(String url) throws Exception{
		// A body of at least one character is required; a null url throws NullPointerException.
		if(url.length() <= 6){
			throw new Exception("url too short");
		}
		String scheme = url.subSequence(0, 6).toString();
		if(!scheme.toUpperCase().equals(PEM_SCHEME)){
			throw new Exception("unsupport format");
		}
		String body = url.substring(6);
		if(body.contains("?")){
			return PEMUrl._Decode(body); 
		}
		// Flag 8 is Base64.URL_SAFE; the decoded text must contain '?' or _Decode throws.
		String baseDedoce = new String(Base64.decode(body, 8));
		return PEMUrl._Decode(baseDedoce);
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(PEM_SCHEME);
		if(!info.userName.equals("admin") || !info.passWord.equals("12345")){
			sb.append(info.userName).append("@").append(info.passWord).append(":");
		}
		sb.append(info.addr);
		if(info.port != 6888){
			// Masking prints the short as unsigned: a stored -25536 is written as 40000.
			sb.append(":").append(info.port & 0xFFFF);
		}
		sb.append("/");
		sb.append(info.devName).append("?");
		sb.append("v=").append(URLEncoder.encode(info.chaName));
		// TreeMap yields keys in sorted order. v is skipped because the channel was already
		// written first, and a null value leaves a bare "key=".
		for(String key : params.keySet()){
			if(key.equals("v"))
				continue;
			sb.append("&").append(key).append("=");
			String value = params.get(key);
			if(value != null)
				sb.append(URLEncoder.encode(value));
		}
		return new String(sb);
	}

	private static PEMUrl _Decode(String url) throws Exception{
		PEMUrl pu = new PEMUrl();
		// Exactly one '?' is needed: a second '?', or an empty query after it, throws.
		String[] b = url.split("\\?");
		if(b.length != 2){
			throw new Exception("without channel name");
		}
		String[] b1 = b[1].split("&");
		for(int i = 0;i<b1.length;i++){
			String[] kv = b1[i].split("=");
			// Pairs without exactly one '=' are skipped, so "k=" and "k=a=b" are dropped.
			if(kv.length == 2){
				pu.params.put(kv[0], URLDecoder.decode(kv[1]));
			}
		}
		pu.info.chaName = pu.params.get("v");
		if(pu.info.chaName == null){
			throw new Exception("without channel name");
		}
		String[] c = b[0].split("/");
		// Only the first segment after the host becomes the device name; later segments are
		// ignored, and "host?v=1" throws.
		if(c.length<2){
			throw new Exception("without device name");
		}
		pu.info.devName = c[1];
		// "u@p:host:6888" gives three parts, "u@p:host" or "host:6888" gives two. Credentials
		// containing ':' change the count. A port above 32767 keeps its 16 bits in the short.
		String[] d = c[0].split(":");
		// With three parts the first must contain '@'; for example, "u@p:h:7000" gives user u,
		// password p, host h and port 7000.
		if(d.length == 3){
			try {
				pu.info.port = (short) Integer.parseInt(d[2]);
			} catch (NumberFormatException e) {
				throw e;
			}
			pu.info.addr = d[1];
			String[] e = d[0].split("@");
			if(e.length != 2){
				throw new Exception("error authorization info");
			}
			pu.info.userName = e[0];
			pu.info.passWord = e[1];
		}else
		if(d.length == 2){
			// '@' tells the two-part forms apart: "u@p:h" sets credentials and no port, while
			// "h:7000" sets the port.
			if(d[0].contains("@")){
				pu.info.addr = d[1];
				String[] e = d[0].split("@");
				if(e.length != 2){
					throw new Exception("error authorization info");
				}
				pu.info.userName = e[0];
				pu.info.passWord = e[1];
			}else{
				pu.info.addr = d[0];
				try {
					pu.info.port = (short) Integer.parseInt(d[1]);
				} catch (NumberFormatException e) {
					throw e;
				}
			}
		}else if(d.length == 1){
			// Only the host is set; credentials and port keep whatever PEMInfo starts with.
			pu.info.addr = d[0];
		}else{
			throw new Exception("unsupport format");
		}
		return pu;
	}
	
}
