/*
 * Holds one slide's image resource, two text lines, button label and link.
 */
package digital.am.kyserandroidapp.home;

public class HomeSlideState
{
    int imageDrawable;
    String text1, text2, buttonText, link;
}
