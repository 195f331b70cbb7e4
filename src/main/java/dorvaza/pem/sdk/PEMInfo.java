package dorvaza.pem.sdk;

/**
 * 视频流地址信息：服务器地址、端口、用户、密码、设备名、通道名。<br>
 * PEMUrl.Decode fills it; fields the URL leaves out keep the defaults below, which PEMUrl.toString
 * also leaves out.
 */
public class PEMInfo {
	public String addr;
	public short port = 6888;
	public String userName = "admin";
	public String passWord = "12345";
	public String devName;
	public String chaName;
}
