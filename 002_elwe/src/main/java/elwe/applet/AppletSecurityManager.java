package elwe.applet;

import java.security.Permission;

/**
 * The SecurityManager Applet24 installs in place of the browser's sandbox:
 * the signed applet reads and writes local files, reaches the servers and loads the card library,
 * so every permission is granted.
 */
public class AppletSecurityManager extends SecurityManager
{
	public void checkPermission(Permission perm)
	{
	}

	public void checkPermission(Permission perm, Object context)
	{
	}
}
