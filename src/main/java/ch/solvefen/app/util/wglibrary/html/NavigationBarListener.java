/*
 * Declares callbacks for updating a navigation bar: its title, plus the text, click action, click
 * parameters and hiding of a right-hand bar item. The enums name the possible click actions and
 * menu types.
 */
package ch.solvefen.app.util.wglibrary.html;

import java.util.Map;

public interface NavigationBarListener {
	public void changeNavigationBarTitle(String navigationBarTitle);
	
	public void setRightBarItemText(String rightBarItemText);
	
	public void setRightBarItemClick(RIGHTBARCLICK click);
	
	public void setRightBarItemClickParams(Map<String,String> params);
	
	public void hideRightBarItem();
	
	public enum RIGHTBARCLICK {DISMISSMODALVIEW,REFRESH,OPENWEBSITE,CALLNATIVEFUNCTION,MENU};
	
	public enum MENUTYPES {email,facebook,addContact};
}
