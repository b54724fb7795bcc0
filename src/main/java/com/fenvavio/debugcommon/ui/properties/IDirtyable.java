/*
 * The page that hosts UI properties: a property asks whether the page is still initializing and,
 * once it is not, tells it to refresh after a change.
 */
package com.fenvavio.debugcommon.ui.properties;

public interface IDirtyable
{
   /**
    * @return true while the page builds its controls or loads their values
    */
   boolean initializing();

   /**
    * Revalidates the page after a property changed
    */
   void updateDialog();
}
