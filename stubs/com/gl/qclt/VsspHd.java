// Stand-in for the vendor's VSSP video-service SDK (native library, not served): VsspHd stands for the
// VSSP server and its client. One process-wide state, static as a native library's is: accounts, a small
// table of stand-in devices, each account's links and the logged-in session. Every answer is computed from it.
package com.gl.qclt;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class VsspHd {

	private static class Acc {
		String pwd, email, imsi, key;
		int flag = 1;
		LinkedHashMap<String, String> links = new LinkedHashMap<String, String>(); // 设备ID -> 关联时的名称

		Acc(String pwd, String email, String key) {
			this.pwd = pwd;
			this.email = email;
			this.key = key;
		}
	}

	private static class Dev {
		String pwd;
		int chns;
		boolean online;

		Dev(String pwd, int chns, boolean online) {
			this.pwd = pwd;
			this.chns = chns;
			this.online = online;
		}
	}

	private static final HashMap<String, Acc> accs = new HashMap<String, Acc>();
	private static final HashMap<String, Dev> devs = new HashMap<String, Dev>();
	private static final HashMap<String, String> tokens = new HashMap<String, String>(); // token -> chat id
	private static String user, pwd, imsi, srvAddr;
	private static int srvPort;
	private static String session = null;

	static {
		devs.put("IPC10001", new Dev("admin", 1, true));
		devs.put("DVR20002", new Dev("admin", 4, true));
		devs.put("IPC30003", new Dev("admin", 1, false));
		devs.put("IPC40004", new Dev("888888", 1, true));
		Acc demo = new Acc("123456", "demo@example.com", null);
		demo.links.put("IPC10001", "客厅");
		demo.links.put("DVR20002", "仓库录像机");
		demo.links.put("IPC30003", "大门");
		accs.put("demo", demo);
		accs.put("keyuser", new Acc("123456", "", "8888"));
	}

	public void vsspInit(int mode) {
	}

	public void vsspSetAcc(String user, String pwd, String imsi) {
		synchronized (accs) {
			VsspHd.user = user;
			VsspHd.pwd = pwd;
			VsspHd.imsi = imsi;
		}
	}

	public void vsspSetSrv(String addr, int port) {
		synchronized (accs) {
			srvAddr = addr;
			srvPort = port;
		}
	}

	private static boolean reachable(String addr, int port) {
		return addr != null && !addr.isEmpty() && port > 0;
	}

	// 0 成功, 1 失败, 2 账号不存在, 3 密码错误, 4 无法连接服务器, 7 授权码错误 (R.array.log_states)
	public int vsspLogin(String addr, int port, String key) {
		synchronized (accs) {
			session = null;
			if (!reachable(addr, port)) return 4;
			srvAddr = addr;
			srvPort = port;
			if (user == null) return 1;
			Acc a = accs.get(user);
			if (a == null) return 2;
			if (!a.pwd.equals(pwd)) return 3;
			if (a.key != null && !a.key.equals(key)) return 7;
			if (imsi != null && !imsi.isEmpty()) a.imsi = imsi;
			session = user;
			return 0;
		}
	}

	public void vsspRelease() {
		synchronized (accs) {
			session = null;
		}
	}

	public int vsspGetOcxVer() {
		return Integer.parseInt(System.getProperty("vssp.app.version", "30"));
	}

	public String vsspGetUpdateUrl() {
		return System.getProperty("vssp.update.url", "http://app-server.example/intelag.apk");
	}

	public ChatInfo vsspGetChatInfo(int n) {
		synchronized (accs) {
			if (session == null) return null;
			ChatInfo ci = new ChatInfo();
			ci.id = "u_" + session;
			ci.token = UUID.randomUUID().toString();
			tokens.put(ci.token, ci.id);
			return ci;
		}
	}

	public static String chatUserOf(String token) {
		synchronized (accs) {
			return tokens.get(token);
		}
	}

	// 0 注册成功, 2 该账号已被注册, -1 无法连接服务器
	public int vsspRegisterAcc(String addr, int port, String user, String pwd, String email, String code) {
		synchronized (accs) {
			if (!reachable(addr, port)) return -1;
			if (accs.containsKey(user)) return 2;
			accs.put(user, new Acc(pwd, email, null));
			return 0;
		}
	}

	// 0 新密码已发送, 1 账号不存在, 2 未登记此找回方式 (mode 0 邮箱, 1 手机)
	public int vsspRetrievePwd(String addr, int port, String user, int mode) {
		synchronized (accs) {
			if (!reachable(addr, port) || mode < 0 || mode > 1) return -1;
			Acc a = accs.get(user);
			if (a == null) return 1;
			String to = mode == 0 ? a.email : a.imsi;
			if (to == null || to.isEmpty()) return 2;
			a.pwd = String.format("%06d", new Random().nextInt(1000000));
			Log.i("vssp", "new password of " + user + " sent to " + to + ": " + a.pwd);
			return 0;
		}
	}

	public int vsspResetPwd(String oldPwd, String newPwd) {
		synchronized (accs) {
			if (session == null) return -1;
			Acc a = accs.get(session);
			if (!a.pwd.equals(oldPwd)) return 1;
			a.pwd = newPwd;
			return 0;
		}
	}

	public int vsspResetDevPwd(String id, String oldPwd, String newPwd) {
		synchronized (accs) {
			if (session == null) return -1;
			if (!accs.get(session).links.containsKey(id)) return 1;
			Dev d = devs.get(id);
			if (!d.pwd.equals(oldPwd)) return 2;
			d.pwd = newPwd;
			return 0;
		}
	}

	// 0 关联成功, 1 设备未注册, 2 访问密码错误, 3 本账号不能关联该设备
	public int vsspAddDevice(String id, String name, String pwd) {
		synchronized (accs) {
			if (session == null) return -1;
			Dev d = devs.get(id);
			if (d == null) return 1;
			if (!d.pwd.equals(pwd)) return 2;
			for (String u : accs.keySet()) {
				if (!u.equals(session) && accs.get(u).links.containsKey(id)) return 3;
			}
			accs.get(session).links.put(id, name == null || name.isEmpty() ? id : name);
			return 0;
		}
	}

	public int vsspDelDevice(String id) {
		synchronized (accs) {
			if (session == null) return -1;
			return accs.get(session).links.remove(id) != null ? 0 : 1;
		}
	}

	public void vsspDevListRefresh() {
		// the list lives in process, there is nothing to fetch
	}

	// mode 1: online devices only; null without a session
	public DeviceInfo[] vsspGetDevList(int mode) {
		synchronized (accs) {
			if (session == null) return null;
			List<DeviceInfo> list = new ArrayList<DeviceInfo>();
			for (String id : accs.get(session).links.keySet()) {
				Dev d = devs.get(id);
				if (mode == 1 && !d.online) continue;
				DeviceInfo di = new DeviceInfo();
				di.Id = id;
				di.Name = accs.get(session).links.get(id);
				di.VideoChns = d.chns;
				di.Camera = new CameraInfo[d.chns];
				for (int i = 0; i < d.chns; i++) {
					di.Camera[i] = new CameraInfo();
					di.Camera[i].name = "通道" + (i + 1);
					di.Camera[i].vid = i + 1;
				}
				di.DevState = d.online ? 1 : 0;
				di.DevType = d.chns > 1 ? 1 : 0;
				di.ChnStart = 1;
				list.add(di);
			}
			return list.toArray(new DeviceInfo[list.size()]);
		}
	}

	public int vsspGetAccFlag() {
		synchronized (accs) {
			return session == null ? 0 : accs.get(session).flag;
		}
	}

	// channel count of an online device, 0 when offline or unknown (for the stream and the talker)
	static int onlineChns(String id) {
		synchronized (accs) {
			Dev d = devs.get(id);
			return d != null && d.online ? d.chns : 0;
		}
	}
}
