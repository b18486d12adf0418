// Stands in for the browser that hosts elwe.applet.Applet24, and does no more: it gives the
// applet an AppletStub with the document base, holds the session cookie as a browser would,
// calls init and then one job method (download, as the page would call it).
// Run (needs a display, e.g. xvfb-run): java -cp <classpath> stubs/applet-host/AppletHost.java <base URL> <JSESSIONID> <document_path>
import elwe.applet.Applet24;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;

public class AppletHost {

	public static void main(String[] args) throws Exception {
		URL base = new URL(args[0] + "/WE/");
		CookieManager cookies = new CookieManager();
		HttpCookie session = new HttpCookie("JSESSIONID", args[1]);
		session.setPath("/");
		session.setVersion(0);
		cookies.getCookieStore().add(base.toURI(), session);
		CookieHandler.setDefault(cookies);

		Applet24 applet = new Applet24();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.download(args[2], true);
		System.out.println("download=" + applet.result_download);
		System.exit(0);
	}
}
