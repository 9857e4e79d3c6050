package kr.ixtevio.lib.zoneplayer.data;

/**
 * Plain holder with no equals override, so list lookups compare by reference.
 */
public class Wbi {
	public String id;
	public String title;
	public String url;
	public String path;
	public String extInfo;
	public String certCode;
}
