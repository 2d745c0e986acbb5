/*
 * Handles taps broadcast from the shopping-list widget. The edit-mode and select actions open
 * dialogs or flash edit mode. Item taps open the app at the item if edit mode was toggled
 * recently; otherwise single- and double-click settings decide the action. With a double-click
 * option on, a first tap waits one double-tap timeout, then re-broadcasts itself as a single click
 * unless a second tap arrived; the last click stored through SettingsHelper links the two
 * broadcasts. Checking or incrementing loads the list, changes the first matching item, saves it
 * and refreshes the widgets for that list.
 */
package com.valravo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewConfiguration;

import com.valravo.ActivityDialog;
import com.valravo.DialogUtils;
import com.valravo.ValraVo;
import com.valravo.listitem.ListItem;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

public class WidgetOnClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Each extra here falls back to -1 when absent, so a broadcast without an item position
        // matches no item branch.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int shoppingListItemIndex = intent.getIntExtra("extraPositionShoppingItem", -1);
        String shoppingListId = intent.getStringExtra("extraIdShoppingList");

        if (intent.getAction() != null
                && intent.getAction().equals("com.valravo.WIDGET_EDIT_MODE")) {
            // When SettingsHelper says the info should be shown, the button is reset and dialog
            // type 2 opens instead of entering edit mode.
            if (SettingsHelper.shouldShowEditModeInfo(context)) {
                WidgetShoppingList.resetEditModeButton(context, appWidgetId, false);

                Intent dialogIntent = new Intent(context, ActivityDialog.class);
                // NEW_TASK is required to start an activity from a receiver context; CLEAR_TASK
                // clears any existing task first.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                dialogIntent.putExtra("extraTypeDialog", 2);
                context.startActivity(dialogIntent);
            } else {
                // Records edit mode for this widget; isWidgetEditModeRecent checks it on the next
                // item tap.
                SettingsHelper.setWidgetEditModeLast(context, appWidgetId);
                WidgetShoppingList.flashEditMode(context, appWidgetId);
            }
        } else if (intent.getAction() != null
                && intent.getAction().equals("com.valravo.WIDGET_SELECT")) {
            Intent dialogIntent = new Intent(context, ActivityDialog.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            dialogIntent.putExtra("extraTypeDialog", 1);
            dialogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.startActivity(dialogIntent);
        } else if (shoppingListItemIndex != -1 &&
                SettingsHelper.listExists(context, shoppingListId)) {
            // While edit mode is recent, a tap opens the app on the item instead of changing it.
            if (SettingsHelper.isWidgetEditModeRecent(context, appWidgetId)) {
                WidgetShoppingList.resetEditModeButton(context, appWidgetId, false);

                Intent openItemIntent = new Intent(context, ValraVo.class);
                openItemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openItemIntent.putExtra("extraPositionShoppingItem", shoppingListItemIndex);
                openItemIntent.putExtra("extraIdShoppingList", shoppingListId);
                context.startActivity(openItemIntent);
            } else {
                boolean incrementOnDoubleClick = SettingsHelper.isIncrementDoubleClickEnabled(context);
                boolean pickOnDoubleClick = SettingsHelper.isPickDoubleClickEnabled(context);
                boolean doubleClick = SettingsHelper.isWidgetDoubleClick(context, appWidgetId,
                        shoppingListItemIndex);
                // Without the extra, singleClick is true only when neither double-click option is
                // on; the delayed re-broadcast sets it to true explicitly.
                boolean singleClick = intent.getBooleanExtra("extraSingleClick",
                        !(incrementOnDoubleClick || pickOnDoubleClick));

                // doubleClick is read before this tap is recorded, so a second tap on the same
                // item within the timeout is seen as a double click. The delayed re-broadcast is
                // no tap and is not recorded.
                if (!intent.hasExtra("extraSingleClick")) {
                    SettingsHelper.setWidgetClickLast(context, appWidgetId, shoppingListItemIndex);
                }
                // Example with pick-on-double-click on: a first tap has singleClick and
                // doubleClick false and schedules the re-check. A second tap within the timeout
                // sees doubleClick true and checks the item. With no second tap, the re-broadcast
                // arrives with singleClick true and reaches only the info-dialog branch, otherwise
                // doing nothing.
                if (!singleClick && !doubleClick &&
                        (incrementOnDoubleClick || pickOnDoubleClick)) {
                    // Waits one millisecond past the double-tap timeout, then tests again whether
                    // a second tap was recorded meanwhile.
                    new Handler().postDelayed(() -> {
                        if (!SettingsHelper.isWidgetDoubleClick(context, appWidgetId,
                                shoppingListItemIndex)) {
                            Intent it = new Intent(context, WidgetOnClickReceiver.class);
                            it.setAction("com.valravo.WIDGET_CLICK");
                            // Copies the original extras, so the re-broadcast carries the same
                            // widget id, list id and position.
                            it.putExtras(intent.getExtras());
                            it.putExtra("extraSingleClick", true);
                            context.sendBroadcast(it);
                        }
                    }, ViewConfiguration.getDoubleTapTimeout() + 1);
                } else if (doubleClick && incrementOnDoubleClick) {
                    incrementQuantity(context, shoppingListItemIndex, shoppingListId);
                } else if ((singleClick && !pickOnDoubleClick) ||
                        (doubleClick && pickOnDoubleClick)) {
                    checkItem(context, shoppingListItemIndex, shoppingListId);
                } else if (singleClick && pickOnDoubleClick &&
                        SettingsHelper.shouldShowDoubleClickPickInfo(context)) {
                    // Shows the double click pick info dialog
                    Intent dialogIntent = new Intent(context, ActivityDialog.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    dialogIntent.putExtra("extraTypeDialog", 3);
                    context.startActivity(dialogIntent);
                }
            }
        }
    }

    private void incrementQuantity(Context context, int shoppingListItemIndex, String listId) {

        boolean changed = false;
        final ShoppingList shoppingList = SettingsHelper.loadShoppingList(context, listId);

        for (ListItem item : shoppingList.getItems()) {
            // The first item matching the tapped row as checkItem does gets one more unit.
            if ((shoppingList.getViewMode() == 2 ? item.getListOrder() : item.getSortIndex()) == shoppingListItemIndex) {
                // Adds one unit as a float, so 2.0 becomes 3.0.
                item.setQuantity(item.getQuantity() + 1.0f);
                changed = true;
                break;
            }
        }

        // Nothing is saved or redrawn unless some item matched.
        if (changed) {
            SettingsHelper.saveShoppingList(context, shoppingList);

            DialogUtils.updateWidgetsForList(context, listId, true);
        }
    }

    private void checkItem(final Context context, final int shoppingListItemIndex,
                           final String listId) {

        boolean changed = false;
        final ShoppingList shoppingList = SettingsHelper.loadShoppingList(context, listId);

        for (ListItem item : shoppingList.getItems()) {
            if ((shoppingList.getViewMode() == 2 ? item.getListOrder() : item
                    .getSortIndex()) == shoppingListItemIndex) {
                // Toggles, so tapping a checked item unchecks it.
                item.toggleChecked();
                changed = true;
                break;
            }
        }

        if (changed) {
            SettingsHelper.saveShoppingList(context, shoppingList);

            DialogUtils.updateWidgetsForList(context, listId, true);
            // Unlike incrementQuantity, this also updates the label price.
            WidgetShoppingList.updateLabelPrice(context, shoppingList, null);
        }
    }
}
