package netscape.security;

	/************************************************************************
	**
		class PrivilegeManager
			Stand-in for the Netscape browser's privilege API, which no
			registry serves. In IcedTea-Web the privileges come from the
			signed jar and the JNLP's <all-permissions/>, so asking for one
			here grants nothing and returns normally.
	*/
public class PrivilegeManager
{
	public static void enablePrivilege(String privilege)
	{
	}
}
