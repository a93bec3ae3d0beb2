/*
 * Keeps an ordered list of upload items with separate image and video counters, and tells an
 * optional listener the new item count and total file size after each public change. The public
 * mutators all go through the private add and remove helpers, so the counters stay in step with
 * the list; the overridden add itself neither validates nor notifies. Item validation needs the
 * Settings built by initContext, which an instance restored from a Parcel lacks until initContext
 * is called on it. The list can also be saved as a JSON array to a private app file named "json"
 * and loaded back from it.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lannefen.aurigmauploader.properties.Settings;
import com.crashlytics.android.Crashlytics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Класс, отвечающий за хранение и управление списком загрузки.
 *
 */
public final class UploadList implements ItemStorage {

    /**
     * Rebuilds instances through the private Parcel constructor, so the result has no settings or
     * context yet.
     */
    public static final Parcelable.Creator<UploadList> CREATOR = new Parcelable.Creator<UploadList>() {
        public UploadList createFromParcel(Parcel in) {
            return new UploadList(in);
        }

        public UploadList[] newArray(int size) {
            return new UploadList[size];
        }
    };

    /**
     * getAll hands out this same list, so a caller that edits it directly bypasses both the
     * counters and the listener.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();
    private ItemCountChangedListener mListener;
    /**
     * Changed only by add, remove(Item), clear and the Parcel constructor, which keeps them equal
     * to the number of non-video and video items in mItems.
     */
    private int mImageCount = 0;
    private int mVideoCount = 0;
    private Settings mSettings;
    private Context mContext;

    public UploadList(Context context) {
        initContext(context);
    }

    /**
     * Restores items and counters only; settings and context stay null until initContext is
     * called.
     */
    private UploadList(Parcel in) {
        in.readTypedList(mItems, Item.CREATOR);
        mImageCount = in.readInt();
        mVideoCount = in.readInt();
    }

    /**
     * Must run before addItem, addItems, validate, writeToJson or readFromJson; each of them logs
     * an error to Crashlytics when settings or context are missing.
     */
    public void initContext(Context context) {
        this.mSettings = new Settings(context);
        this.mContext = context;
    }

    public void setListener(ItemCountChangedListener listener) {
        mListener = listener;
    }

    @Override
    public Iterator<Item> iterator() {
        return mItems.iterator();
    }

    @Override
    public Item get(int index) {
        return mItems.get(index);
    }

    /**
     * Linear scan that returns the first item with a matching id, or null when none matches.
     */
    @Override
    public Item get(long id) {
        for (Item item : mItems) {
            if (item.getId() == id)
                return item;
        }

        return null;
    }

    @Override
    public ArrayList<Item> getAll() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Raw insertion used by every adding path: it only bumps the matching counter and appends,
     * with no validity check and no listener call.
     */
    @Override
    public void add(Item item) {
        if (item.isVideo())
            mVideoCount++;
        else
            mImageCount++;

        mItems.add(item);
    }

    /**
     * Добавляет объект в список и вызывает onItemCountChanged()
     *
     * @param item                  объект для добавления
     */
    public void addItem(Item item)
    {
        // A missing initContext is only logged; the method carries on with null settings.
        if (mSettings == null || mContext == null)
            Crashlytics.log(Log.ERROR, "UploadList.addItem",
                            "Trying to use uninitialized UploadList. Call initContext before using it.");

        // isValid receives the counts as they would be after adding, with both counters raised by
        // one whatever the item's type: with 2 images and 1 video present, any new item is checked
        // against 3 and 2.
        if (item != null && item.isValid(mSettings, mImageCount + 1, mVideoCount + 1))
        {
            add(item);
            if (mListener != null)
                mListener.onItemCountChanged(getCount(), getTotalBytes());
        }
    }

    /**
     * Добавляет объекты в список и вызывает onItemCountChanged().
     *
     * @param items список добавляемых объектов.
     */
    public int addItems(ArrayList<Parcelable> items)
    {
        if (mSettings == null || mContext == null)
            Crashlytics.log(Log.ERROR, "UploadList.addItems",
                            "Trying to use uninitialized UploadList. Call initContext before using it.");

        // Number of items rejected by isValid, returned to the caller; accepted items are not
        // counted.
        int skippedCount = 0;

        if (items != null)
        {
            boolean isItemAdded = false;
            for (Parcelable parcelable : items)
            {
                // Each element must actually be an Item, otherwise the cast throws
                // ClassCastException.
                Item item = (Item)parcelable;
                // The counters are read again on every pass, so items accepted earlier in the same
                // call count toward the limits of later ones.
                if (item.isValid(mSettings, mImageCount + 1, mVideoCount + 1))
                {
                    // Added items start unchecked, so a following removeSelectedItems does not drop
                    // them.
                    item.setChecked(false);
                    add(item);
                    isItemAdded = true;
                }
                else skippedCount++;
            }
            // The listener is called once per batch, and only if at least one item was added.
            if (isItemAdded && mListener != null)
                mListener.onItemCountChanged(getCount(), getTotalBytes());
        }

        return skippedCount;
    }

    /**
     * Очищает список, добавляет объекты и вызывает onItemCountChanged().
     *
     * @param items список добавляемых объектов.
     */
    public void setItems(ArrayList<Parcelable> items)
    {
        // clear already notifies with a count of zero, and addItems may notify a second time; the
        // skipped count from addItems is discarded here.
        clear();
        addItems(items);
    }

    /**
     * Удаляет из списка все объекты которые не пройдут валидацию и вызывает onItemCountChanged().
     */
    public void validate()
    {
        if (mSettings == null || mContext == null)
            Crashlytics.log(Log.ERROR, "UploadList.validate",
                            "Trying to use uninitialized UploadList. Call initContext before using it.");

        boolean isItemRemoved = false;
        // Walks backwards so that removing the item at index i does not shift items that have not
        // been visited yet.
        for (int i = mItems.size() - 1; i >= 0; i--)
        {
            Item item = mItems.get(i);
            // Passes the current counts without the +1 used when adding, because this item is
            // already counted.
            if (!item.isValid(mSettings, mImageCount, mVideoCount))
            {
                isItemRemoved = true;
                remove(item);
            }
        }

        if (isItemRemoved && mListener != null)
            mListener.onItemCountChanged(getCount(), getTotalBytes());
    }

    /**
     * List.remove(Object) drops the first element that equals the item, so the counter changes by
     * exactly one.
     */
    private void remove(Item item) {
        if (item.isVideo())
            mVideoCount--;
        else
            mImageCount--;

        mItems.remove(item);
    }

    /**
     * Удаляет объект из списка и вызывает onItemCountChanged().
     * @param position позиция удаляемого объекта.
     */
    public void remove(int position)
    {
        // An out-of-range position makes ArrayList.get throw IndexOutOfBoundsException.
        Item removedItem = mItems.get(position);
        if (removedItem != null)
        {
            remove(removedItem);
            if (mListener != null)
                mListener.onItemCountChanged(getCount(), getTotalBytes());
        }
    }

    /**
     * Удаляет из списка объекты отмеченные как выбранные и вызывает onItemCountChanged().
     */
    public void removeSelectedItems()
    {
        // The index advances only when an item is kept, because a removal moves the next item into
        // slot i.
        for (int i = 0; i < mItems.size();)
        {
            if (mItems.get(i).isChecked())
            {
                remove(mItems.get(i));
            }
            else
                i++;
        }

        // The listener is called even when no item was checked and nothing was removed.
        if (mListener != null)
            mListener.onItemCountChanged(getCount(), getTotalBytes());
    }

    /**
     * Очищает список, обнуляет счетчики и вызывает onItemCountChanged().
     */
    public void clear() {
        mImageCount = 0;
        mVideoCount = 0;
        mItems.clear();

        if (mListener != null)
            mListener.onItemCountChanged(getCount(), getTotalBytes());
    }

    /**
     * @return количество элементов в списке не являющихся видео.
     */
    public int getImageCount() {
        return mImageCount;
    }

    /**
     * @return количество элементов в списке являющихся видео.
     */
    public int getVideoCount() {
        return mVideoCount;
    }

    /**
     * @return true если список не содержит элементов.
     */
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Функция для подсчета суммарного размера файлов в списке
     *
     * @return общий размер всех объектов
     * */
    private long getTotalBytes(){
        // Sums getFile().length() over all items; it runs on every notification, so its cost grows
        // with the list.
        long totalSize = 0;
        for (Item item : mItems)
        {
            totalSize += item.getFile().length();
        }
        return totalSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor: the list, then the image
        // count, then the video count.
        dest.writeTypedList(mItems);
        dest.writeInt(mImageCount);
        dest.writeInt(mVideoCount);
    }

    public void writeToJson(){
        try {
            // Each item's own toJson result becomes one array element, in list order.
            JSONArray arr = new JSONArray();
            for (Item item : mItems)
            {
                arr.put(item.toJson());
            }

            if (mSettings == null || mContext == null)
                Crashlytics.log(Log.ERROR, "UploadList.writeToJson",
                                "Trying to use uninitialized UploadList. Call initContext before using it.");

            // MODE_PRIVATE replaces any existing "json" file. JSON and I/O errors are swallowed,
            // so a failed save leaves no trace.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput("json", Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(arr.toString());
            } finally {
                outputStreamWriter.close();
            }
        }
        catch (JSONException e) { }
        catch (FileNotFoundException e) { }
        catch (IOException e) { }
    }

    /**
     * Считывает список загрузки из json
     * */
    public void readFromJson(){

        try {
            if (mSettings == null || mContext == null)
                Crashlytics.log(Log.ERROR, "UploadList.readFromJson",
                                "Trying to use uninitialized UploadList. Call initContext before using it.");

            StringBuilder text = new StringBuilder();
            // Lines are joined again with the platform line separator before the whole text is
            // parsed as one JSON array.
            String NL = System.getProperty("line.separator");
            Scanner scanner = new Scanner(mContext.openFileInput("json"), "UTF-8");
            try {
                while (scanner.hasNextLine()) {
                    text.append(scanner.nextLine() + NL);
                }
            }
            finally{
                scanner.close();
            }

            // Parsing happens before clear, so a missing file or invalid JSON leaves the current
            // list untouched.
            JSONArray arr = new JSONArray(text.toString());

            clear();

            for (int i = 0;i < arr.length();i++){
                // Restored items bypass isValid; an error on a later element leaves the list
                // holding only the elements before it, and the listener is not called.
                add(new Item(arr.getJSONObject(i)));
            }

            if (mListener != null)
                mListener.onItemCountChanged(getCount(), getTotalBytes());
        }
        catch (FileNotFoundException e) { }
        catch (JSONException e) { }
    }
}
