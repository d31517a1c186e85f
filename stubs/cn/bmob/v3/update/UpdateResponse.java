// Stand-in for the Bmob SDK and its service: the answer of the version check.
package cn.bmob.v3.update;

public class UpdateResponse {
	public int version_i;
}
