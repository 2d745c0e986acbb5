package com.valravo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.swipedrag.list.touch.helper.SwipeDragAdapter;
import com.swipedrag.list.touch.helper.SwipeDragCallback;

import com.valravo.settings.SettingsHelper;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeView;
import com.valravo.listitem.SpannableNodeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Diese Klasse wird benutzt, um die Einträge für verbundene RecyclerViews und Adapter zu verwalten.
 * Ein Anwendungsbeispiel ist die Einkaufsliste.
 *
 * @param <T> Der Typ, der dieser Adapter verwaltet. Er muss eine Unterklasse von {@link NodeView} sein.
 */
public class ItemListAdapter <T extends NodeView> extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> implements SwipeDragAdapter {
    private final SpannableString deletedMessage;
    private final int primaryTextIndex;
    ItemListener<T> listener;
    private int layoutResId = 0;
    /**
     * Position in visibleItems that onBindViewHolder draws in bold italic; -1 means no selection.
     */
    private int selectedPosition = -1;
    /**
     * Row whose EditText gets focus on its next bind. It is only updated while reorderable is
     * true; -1 means none.
     */
    private int lastInsertedPosition = -1;
    /**
     * Row that owns the current gesture. Touch and click handling on other rows is ignored until
     * this is reset to -1 on ACTION_UP or ACTION_CANCEL.
     */
    int activeTouchPosition = -1;
    /**
     * Number of pointers currently down, as counted by ItemTouchListener. It is never left below
     * zero and is shared by all rows of this adapter.
     */
    final AtomicInteger pointerCount = new AtomicInteger(0);
    /**
     * True while more than one pointer is down; single taps and long presses are suppressed while
     * it is set.
     */
    boolean multiTouchActive = false;
    /**
     * Hold mode: when true, every row shows its hold view, and touching that view reports
     * onHoldViewTouched.
     */
    private boolean holdEnabled = false;
    final int drawMode;
    /**
     * Rows currently shown, in display order, as a filtered subset of allItems. Adapter positions
     * index into this list.
     */
    final ArrayList<T> visibleItems = new ArrayList<>();
    /**
     * Every item regardless of the filter, in insertion order; filterItems rebuilds visibleItems
     * from it.
     */
    private final ArrayList<T> allItems = new ArrayList<>();
    /**
     * Items swiped away but not yet removed, each mapped to its delete task and to the row texts
     * needed to restore it.
     */
    private final HashMap<T, PendingDelete> pendingDeletes;
    private final Context context;
    boolean enabled;
    private boolean reorderable;
    private boolean doubleTapEnabled;
    private String filterText;
    SwipeDragCallback swipeCallback;
    private final Handler handler;
    /**
     * onBindViewHolder checks this before drawing a row in the pending-delete look.
     */
    private boolean runningPendingDeletes;
    /**
     * Multiplies the 2000 ms delay before a swiped item is removed.
     */
    private float deleteDelayFactor;
    /**
     * Item count at or below which removeItem only re-binds the row instead of removing it; never
     * negative.
     */
    private int minItemCount;
    private final int[] textViewIds;
    private final Integer fontSizePrefId;
    private final Integer primaryIconId;
    private final Integer secondaryIconId;
    private final Integer actionIconId;
    private final Integer holdViewId;

    interface ItemListener<T> {
        /**
         * Diese Methode wird aufgerufen, sobald ein Eintrag aus der internen Liste entfernt wurde.
         *
         * @param item     Der entfernte Eintrag.
         * @param position Die ursprüngliche Position des entfernten Eintrages.
         */
        void onItemRemoved(T item, int position);

        /**
         * Diese Methode wird aufgerufen, sobald der Nutzer das Badge-View eines Eintrages angeklickt hat.
         *
         * @param item Der geklickte Eintrag.
         */
        void onBadgeClicked(T item);

        /**
         * Diese Methode wird aufgerufen, sobald ein Eintrag lange gedrückt wurde.
         *
         * @param item     Der gedrückte Eintrag.
         * @param position Die Position des Eintrages.
         */
        void onItemLongPressed(T item, int position);

        /**
         * Wird aufgerufen, sobald ein Eintrag abgewischt wurde.
         *
         * @param item     Der abgewischte Eintrag.
         * @param position Die Position des Eintrages.
         */
        void onItemDismissedAt(T item, int position);

        /**
         * Diese Methode wird aufgerufen, sobald im Haltemodus das Halte-View eines Eintrages berührt wurde.
         *
         * @param holder Der {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} des berührten Eintrages.
         */
        void onHoldViewTouched(RecyclerView.ViewHolder holder);

        /**
         * Diese Methode wird aufgerufen, sobald die Auswahl eines Eintrages verändert wurde.
         *
         * @param position Die neue selektierte Position.
         */
        void onSelectionChanged(int position);

        /**
         * Wird aufgerufen, sobald auf einen Eintrag geklickt wurde.
         *
         * @param item     Der angeklickte Eintrag.
         * @param position Die Position des Eintrages.
         */
        void onItemTapped(T item, int position);
    }

    /**
     * Double taps and two-finger gestures are only evaluated when the listener implements this
     * interface. ItemTouchListener then also doubles the long-press timeout.
     */
    interface ItemActionListener<T> extends ItemListener<T> {
        /**
         * Wird bei einer Zwei-Finger-Berührung aufgerufen, wenn der zweite Finger rechts vom ersten aufgesetzt wurde.
         *
         * @param item     Der berührte Eintrag.
         * @param position Die Position des Eintrages.
         * @return Ein Wahrheitswert, der true ist, wenn das entsprechende View aktualisiert werden muss.
         */
        boolean onSecondFingerRight(T item, int position);

        /**
         * Wird aufgerufen, sobald ein Eintrag doppelt angeklickt wurde.
         *
         * @param item     Der doppelt angeklickte Eintrag.
         * @param position Die Position des Eintrages.
         * @return Ein Wahrheitswert, der true ist, wenn das entsprechende View aktualisiert werden muss.
         */
        boolean onItemDoubleTapped(T item, int position);

        /**
         * Wird bei einer Zwei-Finger-Berührung aufgerufen, wenn der zweite Finger links vom ersten aufgesetzt wurde.
         *
         * @param item     Der berührte Eintrag.
         * @param position Die Position des Eintrages.
         * @return Ein Wahrheitswert, der true ist, wenn das entsprechende View aktualisiert werden muss.
         */
        boolean onSecondFingerLeft(T item, int position);
    }

    /**
     * Every view reference except textViews may be null when the layout lacks the id; each helper
     * then does nothing for that view.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private View iconView;
        private View badgeView;
        private View actionView;
        private View holdView;
        final ArrayList<TextView> textViews;
        private TextView primaryText;
        private final int defaultBackground;
        private float baseTextSize;

        /**
         * Erstellt eine neue {@link ItemViewHolder} aus einem gegebenen {@link View} und den Ids der darin enthaltenen Views.
         *
         * @param itemView         Das {@link View}, das zum Stellen dieses {@link ItemViewHolder} verwendet wird.
         * @param iconViewId       Die Id des Icons, dessen Anklicken den Eintrag löscht.
         * @param badgeViewId      Die Id des farbigen Badge-Views.
         * @param actionViewId     Die Id des Views, das während eines ausstehenden Löschvorgangs angezeigt wird.
         * @param holdViewId     Die Id des Views, das im Haltemodus angezeigt wird.
         * @param primaryTextIndex Der Index der Haupt-{@link TextView} in {@code textViewIds}.
         * @param textViewIds      Die Ids der {@link TextView}s zum Anzeigen des Eintrages.
         */
        ItemViewHolder(@NonNull View itemView, @IdRes Integer iconViewId, @IdRes Integer badgeViewId, @IdRes Integer actionViewId, @IdRes Integer holdViewId, int primaryTextIndex, @IdRes int[] textViewIds) {
            super(itemView);
            TypedValue value = new TypedValue();
            // Resolved once so onBindViewHolder can restore the background after a row leaves the
            // pending-delete look.
            itemView.getContext().getTheme().resolveAttribute(R.attr.itemBackgroundColor, value, true);
            defaultBackground = value.data;
            textViews = new ArrayList<>();
            // Ids not found in the layout are skipped. Indices in textViews therefore shift, and
            // primaryTextIndex counts only the views that were found.
            if (textViewIds != null)
                for (int textViewId : textViewIds) {
                    View textView = itemView.findViewById(textViewId);
                    if (textView != null)
                        textViews.add((TextView) textView);
                }
            // baseTextSize is read here, before any scaling, so repeated binds scale from the
            // layout size instead of compounding.
            if (textViews.size() > primaryTextIndex) {
                primaryText = textViews.get(primaryTextIndex);
                baseTextSize = primaryText.getTextSize();
            }
            if (iconViewId != null) {
                iconView = itemView.findViewById(iconViewId);
            }
            if (badgeViewId != null) {
                badgeView = itemView.findViewById(badgeViewId);
            }
            // If the layout hides the primary text, it is shown and every direct EditText child is
            // hidden instead. itemView must then be a ViewGroup, or the cast fails.
            if (primaryText != null && primaryText.getVisibility() == View.GONE) {
                primaryText.setVisibility(View.VISIBLE);
                for (int i = 0; i < ((ViewGroup) itemView).getChildCount(); i++) {
                    View child = ((ViewGroup) itemView).getChildAt(i);
                    if (child instanceof EditText) {
                        child.setVisibility(View.GONE);
                    }
                }
            }
            if (actionViewId != null) {
                actionView = itemView.findViewById(actionViewId);
            }
            if (holdViewId != null) {
                holdView = itemView.findViewById(holdViewId);
            }
        }

        void addTextWatcher(TextWatcher watcher) {
            if (hasEditText())
                primaryText.addTextChangedListener(watcher);
        }

        CharSequence[] getTexts() {
            CharSequence[] texts = new CharSequence[textViews.size()];
            for (int i = 0; i < textViews.size(); i++) {
                texts[i] = textViews.get(i).getText();
            }
            return texts;
        }

        boolean hasActionView() {
            return actionView != null;
        }

        void hideHoldView() {
            if (holdView != null)
                holdView.setVisibility(View.GONE);
        }

        boolean hasEditText() {
            return primaryText instanceof EditText;
        }

        public boolean isActionVisible() {
            return actionView != null && actionView.getVisibility() == View.VISIBLE;
        }

        void focusEditText() {
            if (primaryText != null && primaryText instanceof EditText)
                primaryText.requestFocus();
        }

        void setBadgeVisibility(int visibility) {
            if (badgeView != null)
                badgeView.setVisibility(visibility);
        }

        void setIconVisibility(int visibility) {
            if (iconView != null)
                iconView.setVisibility(visibility);
        }

        void setPrimaryText(CharSequence text) {
            if (primaryText != null)
                primaryText.setText(text);
        }

        /**
         * The SpannableString copies the current text together with its spans; the style span then
         * covers the whole length.
         */
        void applyBoldStyle() {
            if (primaryText != null) {
                SpannableString spannable = new SpannableString(primaryText.getText());
                spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                primaryText.setText(spannable);
            }
        }

        void setAllTextSizes(float textSize) {
            for (TextView textView : textViews)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (badgeView instanceof TextView) {
                ((TextView) badgeView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        /**
         * A null entry leaves that view unchanged; entries beyond the number of text views are
         * ignored.
         */
        void setTexts(CharSequence[] texts) {
            for (int i = 0; i < Math.min(texts.length, textViews.size()); i++) {
                if (texts[i] != null)
                    textViews.get(i).setText(texts[i]);
            }
        }

        void setActionVisibility(int visibility) {
            if (actionView != null) {
                actionView.setVisibility(visibility);
                // The other text views get the opposite state: action VISIBLE hides them with
                // GONE, and action GONE shows them. Any other value also hides them. The primary
                // text is never changed here.
                visibility = (visibility == View.GONE) ? View.VISIBLE : View.GONE;
                for (int i = 0; i < textViews.size(); i++) {
                    if (!textViews.get(i).equals(primaryText)) {
                        textViews.get(i).setVisibility(visibility);
                    }
                }
            }
        }

        void showHoldView() {
            if (holdView != null)
                holdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the delayed delete task so it can be cancelled, and the texts the row showed before so
     * an undo can put them back.
     */
    private static final class PendingDelete {
        private final Runnable action;
        private final CharSequence[] labels;

        private PendingDelete(@NonNull Runnable action, @NonNull CharSequence[] labels) {
            this.action = action;
            this.labels = labels;
        }
    }

    public ItemListAdapter(@NonNull Context context, int layoutResId, @IdRes Integer primaryIconId,
                           @StringRes Integer fontSizePrefId, @IdRes Integer secondaryIconId,
                           @IdRes Integer actionIconId, @IdRes Integer holdViewId, int primaryTextIndex,
                           @IdRes int... textViewIds) {
        // Uses draw mode 0.
        this(0, context, layoutResId, primaryIconId, fontSizePrefId, secondaryIconId, actionIconId, holdViewId, primaryTextIndex, textViewIds);
    }

    public ItemListAdapter(int drawMode, @NonNull Context context, int layoutResId,
                           @IdRes Integer primaryIconId, @StringRes Integer fontSizePrefId,
                           @IdRes Integer secondaryIconId, @IdRes Integer actionIconId,
                           @IdRes Integer holdViewId, int primaryTextIndex,
                           @IdRes int... textViewIds) {
        this.context = context;
        enabled = true;
        reorderable = true;
        doubleTapEnabled = true;
        // Starts in click mode; hold mode must be switched on with setHoldEnabled.
        setHoldEnabled(false);
        this.layoutResId = layoutResId;
        this.primaryTextIndex = primaryTextIndex;
        this.textViewIds = textViewIds;
        this.fontSizePrefId = fontSizePrefId;
        this.primaryIconId = primaryIconId;
        this.secondaryIconId = secondaryIconId;
        this.actionIconId = actionIconId;
        this.holdViewId = holdViewId;
        this.swipeCallback = null;
        this.drawMode = drawMode;
        pendingDeletes = new HashMap<>();
        // Created without an explicit looper, so delayed delete tasks run on the thread that built
        // the adapter. That thread needs a looper.
        handler = new Handler();
        runningPendingDeletes = false;
        deleteDelayFactor = 1;
        minItemCount = 0;
        // Text shown in rows awaiting deletion, coloured white over its whole length.
        deletedMessage = new SpannableString(context.getText(R.string.action_deleted));
        deletedMessage.setSpan(new ForegroundColorSpan(Color.WHITE), 0, deletedMessage.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Matches by equals, so the first equal item wins when duplicates exist.
     */
    private int indexInAll(@NonNull T item) {
        for (int i = 0; i < allItems.size(); i++) {
            if (item.equals(allItems.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fügt ein neues Item an die angegebene Position ein.
     *
     * @param item     Das einzufügende Objekt des Typs T.
     * @param position Die Position, an der das Element eingefügt werden soll.
     */
    private void insertAt(@NonNull T item, int position) {
        synchronized (visibleItems) {
            visibleItems.add(position, item);
        }
        // Focus only moves to inserted rows while reordering is allowed.
        if (reorderable)
            lastInsertedPosition = position;
        notifyItemInserted(position);
    }

    /**
     * Diese Methode wird benutzt, um Berührungsereignisse vom Berührungen von Icons zu interpretieren.
     *
     * @param holder Der Holder, der die verwendeten {@link View}s enthält.
     * @param v      Das View, das berührt wurde.
     * @param event  Das MotionEvent, das das Berührungsereignis darstellt.
     * @return true, falls das Ereignis bereits effektiv bearbeitet wurde, false, falls nicht.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onHoldTouch(ItemViewHolder holder, View v, MotionEvent event) {
        boolean s = false;
        // Reacts to the first finger and to any further finger going down. Returning true consumes
        // the event.
        if (holdEnabled && (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_DOWN)) {
            listener.onHoldViewTouched(holder);
            s = true;
        }
        return s;
    }

    /**
     * Diese Methode ist der Aufruf-Listener für das Aktions-Icon.
     *
     * @param holder Der Holder, der die verwendeten {@link View}s enthält.
     * @param v      Das View, das angeklickt wurde.
     */
    private void onActionClick(ItemViewHolder holder, View v) {
        // Undo of a pending delete. The entry is dropped from the map and its task from the
        // handler before it can run, the saved texts are put back, and the row is re-bound.
        int position = holder.getAdapterPosition();
        if (position >= 0 && position < getItemCount()) {
            T item = getItem(position);
            PendingDelete pending = pendingDeletes.remove(item);
            if (pending != null && pending.action != null) {
                handler.removeCallbacks(pending.action);
                holder.setTexts(pending.labels);
                // Looked up again by item, because the position may have changed since the swipe.
                position = indexOfVisible(item);
                if (position != -1)
                    notifyItemChanged(position);
            }
        }
    }

    /**
     * Klick auf das Icon, das den Eintrag löscht.
     *
     * @param holder Der Holder, der die verwendeten {@link View}s enthält.
     * @param v      Das View, das angeklickt wurde.
     */
    private void onDeleteIconClick(ItemViewHolder holder, View v) {
        // Handled like a swipe, so with an action view the item enters the pending-delete state.
        onItemSwiped(holder, holder.getAdapterPosition());
    }

    /**
     * Klick auf das Badge-View.
     *
     * @param holder Der Holder, der die verwendeten {@link View}s enthält.
     * @param v      Das View, das angeklickt wurde.
     */
    private void onBadgeClick(ItemViewHolder holder, View v) {
        notifyBadgeClicked(holder.getAdapterPosition());
    }

    /**
     * Führt den anstehenden Löschvorgang für den gegebenen Eintrag aus, sofern dieser noch aussteht.
     *
     * @param item Der Eintrag, dessen Löschvorgang ausgeführt werden soll.
     */
    private void runPendingDelete(@NonNull NodeView item) {
        // Runs when the delay expires. If an undo already removed the entry, the item stays.
        // removeItem may still keep the item when no more than minItemCount items are visible.
        if (pendingDeletes.containsKey(item)) {
            pendingDeletes.remove(item);
            removeItem((T) item);
        }
    }

    /**
     * Die Methode löscht das Item an der spezifizierten Stelle in den Listen {@link ItemListAdapter#allItems}
     * und {@link ItemListAdapter#visibleItems} und benachrichtigt den Listener.
     *
     * @param itemPosition Die Position des zu entfernenden Itemobjektes.
     */
    private synchronized void removeAt(int itemPosition) {
        // Both this monitor and the visibleItems lock are held, so removal from both lists and the
        // notification happen together.
        synchronized (visibleItems) {
            if (itemPosition >= 0 && itemPosition < visibleItems.size()) {
                T removedItem = visibleItems.remove(itemPosition);
                allItems.remove(removedItem);
                notifyItemRemoved(itemPosition);
                if (listener != null) {
                    listener.onItemRemoved(removedItem, itemPosition);
                }
            }
        }
    }

    /**
     * Die Methode löscht das spezifizierte Item in den Listen {@link ItemListAdapter#allItems}
     * und {@link ItemListAdapter#visibleItems} und benachrichtigt den Listener.
     *
     * @param item Das zu entfernende Itemobjekt
     */
    private synchronized void removeItem(@NonNull T item) {
        synchronized (visibleItems) {
            int itemPosition = indexOfVisible(item);
            if (itemPosition >= 0 && itemPosition < visibleItems.size()) {
                // Example: with minItemCount 1 and one visible item, the item stays and is only
                // re-bound. Its pending entry is already gone, so it is drawn as a normal row
                // again.
                if (visibleItems.size() > minItemCount) {
                    visibleItems.remove(item);
                    allItems.remove(item);
                    notifyItemRemoved(itemPosition);
                    if (listener != null)
                        listener.onItemRemoved(item, itemPosition);
                } else
                    notifyItemChanged(itemPosition);
            }
        }
    }

    private void notifyBadgeClicked(int position) {
        synchronized (visibleItems) {
            if (position >= 0 && position < visibleItems.size()) {
                T item = visibleItems.get(position);
                if (listener != null)
                    listener.onBadgeClicked(item);
            }
        }
    }

    /**
     * Only clears the selection and re-binds the previously selected row; no item is removed.
     */
    public void clearSelection() {
        if (selectedPosition > -1 && selectedPosition < getItemCount()) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = -1;
    }

    /**
     * Setzt den Faktor für die Verzögerung, bevor ein gewischter Eintrag endgültig gelöscht wird.
     *
     * @param deleteDelayFactor Der Faktor, mit dem die Verzögerung multipliziert wird.
     */
    public void setDeleteDelayFactor(float deleteDelayFactor) {
        this.deleteDelayFactor = deleteDelayFactor;
    }

    /**
     * Setzt die Layout-ID neu.
     *
     * @param layoutResId Die neue Layout-ID.
     */
    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Sortiert die Einträge in der gebenen Reihenfolge.
     *
     * @param comparator Der {@link Comparator}, der definiert, wie die Einträge sortiert werden sollen.
     */
    public void sortItems(Comparator<T> comparator) {
        // Only visibleItems is sorted; a later filterItems restores the order of allItems.
        Collections.sort(this.visibleItems, comparator);
        notifyDataSetChanged();
    }

    /**
     * Ersetzt den gegebenen Eintrag durch einen neuen.
     *
     * @param item Der Eintrag, der ersetzt werden soll.
     * @param newItem     Der neue Eintrag.
     */
    public void replaceItem(@NonNull T item, @NonNull T newItem) {
        // Both indexes are taken before removal. item must be in both lists; otherwise position or
        // itemIndex is -1 and the insert throws.
        int position = indexOfVisible(item);
        int itemIndex = indexInAll(item);
        removeFromLists(item);
        insertAt(newItem, position);
        synchronized (allItems) {
            allItems.add(itemIndex, newItem);
        }
        // Reapplies the filter, so newItem only stays visible if its label matches.
        filterItems(this.filterText);
    }

    /**
     * Die Methode fügt ein übergebenes Item der Adapterklasse hinzu.
     *
     * @param item Das einzufügende Item.
     */
    public void addItem(@NonNull T item) {
        synchronized (allItems) {
            allItems.add(item);
        }
        // A null or blank filter shows every added item; otherwise the label, normalised like the
        // filter, must contain the filter text. Matching items are appended at the end.
        if (filterText == null || filterText.trim().isEmpty() || ListItem.normalizeForSearch(item.getLabel(SettingsHelper.getCategoriesCache())).contains(filterText)) {
            synchronized (visibleItems) {
                visibleItems.add(item);
            }

            if (reorderable)
                lastInsertedPosition = visibleItems.size() - 1;
            notifyItemInserted(visibleItems.size() - 1);
        }
    }

    /**
     * Die Methode löscht die Einträge aus den Listen.
     */
    public void clearItems() {
        synchronized (visibleItems) {
            visibleItems.clear();
        }
        synchronized (allItems) {
            allItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Diese Methode filtert die {@link ItemListAdapter#visibleItems}-Liste so, dass sie nur noch die passenden Elemente enthält.
     *
     * @param str Der String, der in den Einträgen enthalten sein muss.
     */
    public void filterItems(String str) {
        // Stored normalised; null and blank both mean no filter.
        this.filterText = str;
        if (this.filterText != null)
            this.filterText = ListItem.normalizeForSearch(this.filterText);
        // Lock order is allItems, then visibleItems.
        synchronized (allItems) {
            synchronized (visibleItems) {
                visibleItems.clear();
                for (T item : allItems) {
                    // Each label is normalised like the filter before the substring test. The
                    // order of allItems is kept.
                    if ((this.filterText == null) || this.filterText.trim().isEmpty() || ListItem.normalizeForSearch(item.getLabel(SettingsHelper.getCategoriesCache())).contains(this.filterText)) {
                        visibleItems.add(item);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Diese Methode gibt die Liste aller Einträge zurück bzw. die dargestellte Liste, falls diese leer ist.
     *
     * @return Die Liste von Elementen.
     */
    public ArrayList<T> getDisplayedItems() {
        // Returns the internal list itself, not a copy. visibleItems is only returned when
        // allItems is empty.
        if (allItems == null || allItems.isEmpty())
            return visibleItems;
        return allItems;
    }

    /**
     * Die Methode holt das Item von der angegebenen Position.
     *
     * @param position Die Position des zu holenden Items.
     * @return Das Item von der angegebenen Position.
     */
    public T getItem(int position) {
        // Out-of-range positions, including -1, yield null.
        synchronized (visibleItems) {
            return ((position >= 0 && position < visibleItems.size()) ? visibleItems.get(position) : null);
        }
    }

    /**
     * Sucht den gegebenen Eintrag in den dargestellten Listen und gibt dessen Position zurück.
     *
     * @param item Der gesuchte Eintrag.
     * @return Die Position des gesuchten Eintrages, -1, falls dieser nicht gefunden werden konnte.
     */
    public int indexOfVisible(@NonNull T item) {
        for (int i = 0; i < visibleItems.size(); i++) {
            if (item.equals(visibleItems.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Die Methode holt das aktuell ausgewählte Item.
     *
     * @return Das Item von der aktuell ausgewählten Position bzw. null, falls keines ausgewählt ist.
     */
    public T getSelectedItem() {
        // Null for -1, or for a stored position past the end after items were removed.
        return (selectedPosition != -1 && selectedPosition < getItemCount()) ? getItem(selectedPosition) : null;
    }

    /**
     * Executes all pending deletes immediately.
     */
    public void runPendingDeletes() {
        runningPendingDeletes = true;
        // Keys are copied first because each task removes its own entry from pendingDeletes.
        // Iterating the live key set would throw ConcurrentModificationException.
        Object[] objects = this.pendingDeletes.keySet().toArray();
        for (Object o : objects) {
            PendingDelete pending = this.pendingDeletes.get(o);
            if (pending != null && pending.action != null) {
                this.handler.removeCallbacks(pending.action);
                // Runs the delete now on the calling thread instead of waiting for the delay.
                pending.action.run();
            }
        }
        runningPendingDeletes = false;
    }

    /**
     * Returns whether there are currently pending deletes or not.
     *
     * @return True, if there are pending deletes, false otherwise.
     */
    public boolean hasPendingDeletes() {
        return !pendingDeletes.isEmpty();
    }

    /**
     * Makes the shown order the order of allItems, so moves and sorts done on visibleItems are
     * kept. Without a filter visibleItems holds every item; with one nothing changes.
     */
    public void commitItems() {
        synchronized (allItems) {
            synchronized (visibleItems) {
                if (filterText == null || filterText.trim().isEmpty()) {
                    allItems.clear();
                    allItems.addAll(visibleItems);
                }
            }
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two positions in visibleItems only; allItems keeps its order.
        Collections.swap(this.visibleItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    }

    @Override
    public synchronized void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        // Without an action view id there is no undo row, so the item is removed at once.
        if (actionIconId != null) {
            T item = getItem(position);
            if (item != null) {
                CharSequence[] texts = new CharSequence[1];
                // Without a usable holder, the saved text is built from the item, or a placeholder
                // when the item cannot build a spannable.
                if (viewHolder == null || !(viewHolder instanceof ItemViewHolder))
                    if (item instanceof SpannableNodeView)
                        texts[0] = ((SpannableNodeView) item).buildSpannable(this.drawMode, SettingsHelper.getCategoriesCache());
                    else
                        texts[0] = "DUMMY";
                else
                    texts = ((ItemViewHolder) viewHolder).getTexts();

                // Prepare the pending delete task.
                PendingDelete pending = new PendingDelete((() -> runPendingDelete(item)), texts);
                // Keyed by item, so swiping an equal item replaces the saved texts. Delay example:
                // deleteDelayFactor 1.5 gives 3000 ms; the product is truncated to int.
                pendingDeletes.put(item, pending);

                // If the timer elapses, the given item is removed.
                handler.postDelayed(pending.action, (int) (2000 * deleteDelayFactor));
                // The re-bind draws the row in the pending-delete look.
                notifyItemChanged(position);
            }
        } else
            removeAt(position);
    }

    @Override
    public void onItemSelectionChanged(int position) {
        if (listener != null) {
            listener.onSelectionChanged(position);
        }
    }

    @Override
    public void onItemDismissedAt(int itemPosition) {
        // The listener receives the item at itemPosition, or null if that position is out of
        // range.
        notifyItemChanged(itemPosition);
        if (listener != null)
            listener.onItemDismissedAt(getItem(itemPosition), itemPosition);
    }

    @Override
    public int getItemCount() {
        synchronized (visibleItems) {
            return visibleItems.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, the current layout id. After setLayoutResId, holders of the
        // old type are not reused for new binds.
        return this.layoutResId;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final T item = getItem(position);
        // Scaled from the size read at holder creation; for example, 40 px becomes 72 px when the
        // large font preference is on.
        float textSize = holder.baseTextSize;
        if (fontSizePrefId != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(fontSizePrefId), context.getResources().getBoolean(R.bool.pref_font_big_enabled_default))) {
            textSize *= 1.8f;
        }
        if (holder.holdView != null && holdEnabled)
            holder.showHoldView();
        // Requires an action view; without one, a pending item is drawn as a normal row.
        if (!runningPendingDeletes && pendingDeletes.containsKey(item) && holder.hasActionView()) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, SettingsHelper.darkMode ? R.color.background_delete_dark : R.color.background_delete));
            holder.setBadgeVisibility(View.GONE);
            holder.setIconVisibility(View.GONE);
            holder.hideHoldView();
            holder.setPrimaryText(deletedMessage);
            ((TextView) holder.actionView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.setActionVisibility(View.VISIBLE);
        } else {
            // Not delete case.
            holder.setBadgeVisibility(View.VISIBLE);
            holder.setIconVisibility(View.VISIBLE);
            holder.setActionVisibility(View.GONE);
            if (holdEnabled)
                holder.showHoldView();
            else
                holder.hideHoldView();
            // Everything is reset in this branch because recycled holders may still show the
            // pending-delete look or a selection.
            holder.itemView.setBackgroundColor(holder.defaultBackground);
            // Texts are rewritten before the bold style and sizes are applied, since both act on
            // the current text views.
            item.updateView(SettingsHelper.darkMode, this.drawMode, SettingsHelper.getCategoriesCache(), holder.textViews);
            if (selectedPosition == position) {
                holder.applyBoldStyle();
            }
            // lastInsertedPosition is not cleared here, so that row receives focus again on every
            // bind.
            if (lastInsertedPosition != -1 && lastInsertedPosition == position) {
                holder.focusEditText();
            }
            holder.setAllTextSizes(textSize);

            if (holder.badgeView != null) {
                // A Button badge is always shown. Other badges are only shown with showCategoryColors and
                // at least two cached categories.
                if (holder.badgeView instanceof Button || (SettingsHelper.showCategoryColors && SettingsHelper.getCategoriesCache().size() > 1)) {
                    holder.setBadgeVisibility(View.VISIBLE);
                } else {
                    holder.setBadgeVisibility(View.GONE);
                }
                holder.badgeView.setBackgroundColor(item.getColor(SettingsHelper.getCategoriesCache()));
            }
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false);
        // The platform's single-line row gets 7 dp of horizontal padding.
        if (this.layoutResId == android.R.layout.simple_list_item_1) {
            int px = (int) ValraVo.convertDpToPixel(this.context, 7);
            itemView.setPadding(px, 0, px, 0);
        }
        ItemViewHolder holder = new ItemViewHolder(itemView, primaryIconId, secondaryIconId, actionIconId, holdViewId, this.primaryTextIndex, textViewIds);
        // Shared by this holder's touch and click listeners. It is set during a two-finger touch
        // and cleared by TouchResetThread.
        AtomicBoolean multiTouch = new AtomicBoolean(false);
        AtomicInteger resetCounter = new AtomicInteger(0);
        if (holder.holdView != null) {
            holder.holdView.setOnTouchListener((v, event) -> onHoldTouch(holder, v, event));
        }
        if (holder.hasActionView()) {
            holder.actionView.setOnClickListener(v -> onActionClick(holder, v));
        }
        // Long presses and two-finger gestures are handled by the touch listener,
        // single and double taps by the click listener.
        itemView.setOnTouchListener(new ItemTouchListener(this, multiTouch, holder, resetCounter));
        // When double taps can occur, single taps are delayed by the double-tap timeout so a
        // second click can still turn them into a double tap.
        itemView.setOnClickListener(new View.OnClickListener() {
            private Thread thread;
            private volatile long lastClickTime = 0;
            private volatile boolean waitingForDoubleTap = false;
            private final Handler handler = new Handler();

            @Override
            public void onClick(View v) {
                // Ignored while another row owns the gesture or this row shows its pending-delete
                // action.
                if ((activeTouchPosition == -1 || activeTouchPosition == holder.getAdapterPosition()) && (holder.actionView == null || holder.actionView.getVisibility() == View.GONE)) {
                    if (doubleTapEnabled && listener instanceof ItemActionListener) {
                        // A live thread means an earlier click is still inside its waiting period.
                        if (thread != null && thread.isAlive()) {
                            if (lastClickTime != 0) {
                                // Executed if double tap or triple tap
                                waitingForDoubleTap = false;
                                // A second click within the timeout is a double tap; a later one
                                // counts as a single tap.
                                if ((System.currentTimeMillis() - lastClickTime) < ViewConfiguration.getDoubleTapTimeout() && enabled && listener != null && !multiTouch.get()) {
                                    int index = holder.getAdapterPosition();
                                    if (index >= 0 && index < visibleItems.size()) {
                                        T item = getItem(index);
                                        // Notify the listener and update the view.
                                        if (((ItemActionListener) listener).onItemDoubleTapped(item, index)) {
                                            item.updateView(SettingsHelper.darkMode, drawMode, SettingsHelper.getCategoriesCache(), holder.textViews);
                                        }
                                    }
                                } else {
                                    performSingleTap();
                                }
                            }
                        } else {
                            // Waits one double-tap timeout. If no second click has cleared
                            // waitingForDoubleTap, the single tap is posted to the handler, so the
                            // listener runs on the handler's thread rather than this one.
                            this.thread = new Thread("SINGLE TAP WAITING THREAD") {
                                private void runSingleTap() {
                                    performSingleTap();
                                }

                                @Override
                                public void run() {
                                    try {
                                        sleep(ViewConfiguration.getDoubleTapTimeout());
                                    } catch (InterruptedException ignored) {
                                    }
                                    if (waitingForDoubleTap && !multiTouch.get()) {
                                        handler.post(this::runSingleTap);
                                    }
                                    // Reset so the next click starts a new wait.
                                    waitingForDoubleTap = false;
                                    lastClickTime = 0;
                                }
                            };
                            // Lowest thread priority.
                            this.thread.setPriority(Thread.MIN_PRIORITY);
                            this.thread.start();
                            lastClickTime = System.currentTimeMillis();
                            waitingForDoubleTap = true;
                        }
                    } else {
                        performSingleTap();
                    }
                }
            }

            private void performSingleTap() {
                // Suppressed while any pointer is down or a multi-touch gesture is in progress.
                if (pointerCount.get() == 0 && !multiTouchActive && enabled && listener != null && !multiTouch.get()) {
                    if (holder.actionView == null || holder.actionView.getVisibility() == View.GONE) {
                        multiTouchActive = false;
                        pointerCount.set(0);
                        int index = holder.getAdapterPosition();
                        if (index >= 0 && index < visibleItems.size()) {
                            listener.onItemTapped(getItem(index), index);
                        }
                    }
                }
            }
        });
        if (holder.iconView != null)
            holder.iconView.setOnClickListener(v -> onDeleteIconClick(holder, v));
        if (holder.badgeView != null) {
            if (holder.badgeView instanceof Button)
                holder.badgeView.setOnClickListener(v -> onBadgeClick(holder, v));
            else if (SettingsHelper.showCategoryColors) {
                holder.badgeView.setVisibility(View.GONE);
            }
        }
        if (holder.hasEditText()) {
            holder.addTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is written to the item at once, stored as a plain string without
                    // spans. The deleted message of a pending delete is no edit.
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < visibleItems.size() && !pendingDeletes.containsKey(getItem(position))) {
                        T item = getItem(position);
                        item.setLabel(String.valueOf(s));
                    }
                }
            });
        }
        return holder;
    }

    /**
     * Diese Methode löscht den angegebenen Eintrag.
     *
     * @param holder Der Holder des Eintrages.
     * @param item   Der zu löschende Eintrag.
     */
    public synchronized void deleteItem(ItemViewHolder holder, @NonNull T item) {
        // Takes the same path as a swipe. An item that is not visible gives index -1; getItem then
        // returns null, so nothing happens when an action view id is set.
        int index = indexOfVisible(item);
        onItemSwiped(holder, index);
    }

    /**
     * Entfernt den gegebenen Eintrag aus allen Listen, die ihn enthalten.
     *
     * @param item Der zu entfernende Eintrag.
     * @return Der entfernte Eintrag bzw. null, falls dieser nicht gefunden wurde.
     */
    public T removeFromLists(@Nullable T item) {
        // Removes only the first equal entry from each list. The result is the visible entry when
        // both lists hold the item, and only the visible removal is notified.
        T result = null;
        if (item != null) {
            synchronized (allItems) {
                for (int i = 0; i < allItems.size(); i++) {
                    if (item.equals(allItems.get(i))) {
                        result = allItems.remove(i);
                        break;
                    }
                }
            }
            synchronized (visibleItems) {
                for (int i = 0; i < visibleItems.size(); i++) {
                    if (item.equals(visibleItems.get(i))) {
                        result = visibleItems.remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void setReorderable(boolean reorderable) {
        this.reorderable = reorderable;
    }

    public void setClickEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        this.doubleTapEnabled = enabled;
    }

    /**
     * Setzt den aktuellen {@link ItemListAdapter.ItemListener}.
     *
     * @param listener Der zu verwendende Listener.
     */
    public void setListener(ItemListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Setzt den von diesem Adapter benutzten {@link SwipeDragCallback} neu.
     *
     * @param callback Das zu verwendende Callback.
     */
    public void setSwipeCallback(SwipeDragCallback callback) {
        this.swipeCallback = callback;
    }

    /**
     * Sets the minimum number of displayed items. As long as no more items are displayed, a deleted item
     * is not removed from the list but only refreshed. Negative values are treated as zero.
     *
     * @param minItemCount The minimum number of displayed items.
     */
    public void setMinItemCount(int minItemCount) {
        // For example, -3 becomes 0.
        this.minItemCount = Math.max(0, minItemCount);
    }

    /**
     * Diese Methode setzt den Selektionsmodus auf Klick- oder Druckmodus.
     *
     * @param enabled Der aktuelle Status des Selektionsmodus.
     */
    public void setHoldEnabled(boolean enabled) {
        holdEnabled = enabled;
    }

    public void setSelectedPosition(int selectedPosition) {
        int oldPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        // The old row is re-bound to drop the bold style, and the new one to apply it.
        if (oldPosition > -1 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }
        if (this.selectedPosition > -1 && this.selectedPosition < getItemCount()) {
            notifyItemChanged(this.selectedPosition);
        }
    }
}
