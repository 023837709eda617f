// Shows the page's right bar button through the app's page interface "android".
function rightButton(click, title) {
  if (window.android) {
    android.setRightBarItemClick(click, "");
    android.rightBbiTitle(title);
  }
}
