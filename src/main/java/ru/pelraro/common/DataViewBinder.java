/*
 * Copies values from plain objects into row views by reflection. Each name in fieldNames is read
 * from a public no-argument method or public field and written to the view at the same index in
 * viewIds, in the way chosen by the member's AdapterData annotation. A ViewHolder tag on each row
 * keeps the looked-up views and the row's current position. Rows and ImageViews are also recorded
 * in a ViewRegistry, so updateView calls and image loads that finish later can find the view that
 * still shows a given position. COMPLEX members bind a nested object to a following run of view
 * ids, and COLLECTION members get their own DataAdapter.
 */
package ru.pelraro.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.Log;
import ru.pelraro.common.img.ImageDownloadInterface.ResourceType;
import ru.pelraro.common.img.ImageLoader;

@Log.LogConfig(level = Log.Level.V, tag = "DataViewBinder")
public class DataViewBinder<T> {

    private static final Log LOG = Log.getLog(DataViewBinder.class);

    /**
     * Views are kept in viewIds order so bindFields can reach them by index. childHolders stores
     * one nested holder per COMPLEX view.
     */
    private static class ViewHolder {
        int position;
        List<View> views = new ArrayList<View>();
        Map<View, ViewHolder> childHolders = new HashMap<View, DataViewBinder.ViewHolder>();
    }


    private final String[] fieldNames;
    private final int[] viewIds;

    private Context context;

    private ViewRegistry viewRegistry;

    private ImageLoader imageLoader;

    private boolean enabled = true;

    /**
     * -100500 stands for "no row id". initViewHolder does not register such rows, so updateView
     * cannot find them.
     */
    private int defaultViewId = -100500;

    public DataViewBinder(final Context context, String[] fieldNames, int[] viewIds) {
        this(context, fieldNames, viewIds, -100500);
    }

    public DataViewBinder(final Context context, String[] fieldNames, int[] viewIds, int defaultViewId) {
        this.context = context;
        this.fieldNames = fieldNames;
        this.viewIds = viewIds;
        this.defaultViewId = defaultViewId;

        imageLoader = ImageLoader.getInstance(context);
        // Replaces the base lookup, which casts every tag to Integer, so rows whose tag is a
        // ViewHolder can be matched too.
        viewRegistry = new ViewRegistry() {
            @SuppressWarnings("unchecked")
            @Override
            public View findView(int viewId, int position) {
                List<WeakReference<View>> viewList = getViews().get(viewId);
                if (viewList != null) {
                    for (WeakReference<View> viewRef : viewList) {
                        View view = viewRef.get();
                        // rows registered under the default id carry a ViewHolder tag, other views carry their position
                        if (view != null && viewId == DataViewBinder.this.defaultViewId ? ((ViewHolder) view.getTag()).position == position
                                : view != null && Integer.valueOf(position).equals(view.getTag())) {
                            return view;
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * Adopts the row's own id as defaultViewId, overriding the constructor value or
     * setDefaultViewId. This way every row inflated from one layout is registered under the same
     * key that updateView searches.
     */
    public void initViewHolder(View holderHolder) {
        if (holderHolder != null) {
            defaultViewId = holderHolder.getId();
            ViewHolder viewHolder = createViewHolder(holderHolder, viewIds);
            if (defaultViewId != -100500) {
                viewRegistry.addView(defaultViewId, holderHolder);
            }
            holderHolder.setTag(viewHolder);
        }
    }

    private ViewHolder createViewHolder(View holderHolder, int[] ids) {
        ViewHolder viewHolder = new ViewHolder();
        for (int id : ids) {
            View view = holderHolder.findViewById(id);
            if (view == null) {
                // Fails at row creation when viewIds names a view the layout lacks, and includes
                // the resource name in the message.
                throw new IllegalArgumentException("view with id " + id +
                        " (" + context.getResources().getResourceName(id) + ") could not be found");
            }
            // Only ImageViews are registered, because image loads are the only results delivered
            // after binding, through ViewRegistry.dispatchData.
            if (view instanceof ImageView) {
                viewRegistry.addView(id, view);
            }
            viewHolder.views.add(view);
        }
        return viewHolder;
    }

    public void setRowPosition(View row, int position) {
        ViewHolder holder = getOrCreateViewHolder(row);
        holder.position = position;
    }

    /**
     * A row that did not pass through initViewHolder gets its holder on first bind.
     */
    private ViewHolder getOrCreateViewHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            initViewHolder(view);
            holder = (ViewHolder) view.getTag();
        }
        return holder;
    }

    /**
     * The position is stored before binding, so COMPLEX children and registry lookups see the
     * row's new position.
     */
    public void bindView(View v, T data, int position) {
        ViewHolder holder = getOrCreateViewHolder(v);
        setRowPosition(v, position);
        bindFields(v, data, position, holder, fieldNames, viewIds);
    }

    private <C> void bindFields(View v, C data, int position, ViewHolder holder, String[] fieldNames, int[] viewIds) {
        // diff shifts view indexes after COMPLEX fields. Example: fields {title, author, rating}
        // where author is COMPLEX over {name, photo}, and viewIds {t, n, p, r}. title uses index
        // 0, author uses 1 and claims {n, p}, diff becomes 1, so rating uses index 3, which is r.
        int diff = 0;
        for (int i = 0; i < fieldNames.length; i ++) {
            View view = holder.views.get(i + diff);
            String fieldName = fieldNames[i];
            AccessibleObject accessibleObj = findAccessor(data, fieldName);
            // A member without the annotation is bound as text. Every other type reads settings
            // from the annotation.
            AdapterData adapterData = accessibleObj.getAnnotation(AdapterData.class);
            AdapterData.AdapterDataType type = adapterData == null ? AdapterData.AdapterDataType.STRING : adapterData.type();
            if (!accessibleObj.isAccessible()) {
                accessibleObj.setAccessible(true);
            }
            Object fieldValue = readValue(data, accessibleObj);
            // A null value leaves the view as it was, including text or images left from a
            // recycled row.
            if (fieldValue != null) {
                switch (type) {
                case STRING:
                    bindText((TextView) view, fieldValue, adapterData);
                    break;
                case IMAGE:
                    // The value is turned into a string with + "" and treated as the image
                    // location. The view id from viewIds keys the registry callback.
                    bindImage((ImageView) view, fieldValue + "", adapterData.resourceType(), viewIds[i + diff], position, adapterData.resourceId());
                    break;
                case COLLECTION:
                    bindCollection(view, fieldValue, adapterData.listBinding().adapterClass(), adapterData.listBinding());
                    break;
                case WEB_CONTENT:
                    bindWebContent((WebView)view, fieldValue);
                    break;
                case DATE:
                    bindDate((TextView) view, (Date) fieldValue, adapterData);
                    break;
                case FLAG:
                    bindFlag(view, fieldValue, adapterData.useGoneWhenHidden());
                    break;
                case COLOR:
                    bindColor(view, fieldValue);
                    break;
                case CHECK:
                    bindCheck(view, fieldValue);
                    break;
                case COMPLEX:
                    String[] complexFields = adapterData.complexBinding().fieldNames();
                    // Takes the view ids for the nested fields, starting at the COMPLEX view's own
                    // slot.
                    int[] complexViews = subArray(viewIds, i + diff, i + diff + complexFields.length);
                    ViewHolder childHolder = holder.childHolders.get(view);
                    if (childHolder == null) {
                        // Searches the whole row v, not just the COMPLEX view, for the nested ids.
                        // The nested holder is built once per view and reused on later binds.
                        childHolder = createViewHolder(v, complexViews);
                        holder.childHolders.put(view, childHolder);
                    }
                    childHolder.position = position;
                    bindComplex(view, childHolder, fieldValue, adapterData.complexBinding().binderClass(), complexFields, complexViews);
                    diff = diff + complexFields.length - 1;
                    break;
                case RATING:
                    bindRating(view,fieldValue);
                    break;
                }
            }
        }
    }
    /**
     * Copies longer[start..end) and pads with zeros past the array end. For example, length 4,
     * start 3, end 5 gives {longer[3], 0}. Throws when start > end, or when start is outside
     * 0..length.
     */
    public static int[] subArray(int[] longer, int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException();
        }
        int l = longer.length;
        if (start < 0 || start > l) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int subLen = end - start;
        int copyLen = Math.min(subLen, l - start);
        int[] subArray = new int[subLen];
        System.arraycopy(longer, start, subArray, 0, copyLen);
        return subArray;
    }

    /**
     * Values that are not numbers leave the bar at 0.
     */
    private void bindRating(View view, Object rating) {
        float fRating = 0.0f;
        if (rating instanceof Float) {
            fRating = (Float)rating;
        } else if (rating instanceof Number) {
            fRating = ((Number) rating).floatValue();
        }
        ((RatingBar)view).setRating(fRating);
    }


    /**
     * Rebinds the row currently showing this position, if the registry still holds it. Returns
     * false when no such row is on screen, so the caller knows nothing changed.
     */
    public boolean updateView(T data, int position) {
        View cachedView = viewRegistry.findView(defaultViewId, position);
        boolean found = cachedView != null;
        if (found) {
            bindView(cachedView, data, position);
        }
        return found;
    }

    public <C> void bindComplex(View view, ViewHolder holder, Object fieldValue, Class<C> complexAdapter, String[] fieldNames, int[] viewIds) {
        // Reuses bindFields on the nested object, with the child holder's views and the row
        // position stored in it.
        bindFields(view, fieldValue, holder.position, holder, fieldNames, viewIds);
    }

    public void bindCheck(View view, Object fieldValue) {
        Checkable checkable = (Checkable)view;
        checkable.setChecked((Boolean) fieldValue);
    }

    public void bindColor(View view, Object fieldValue) {
        view.setBackgroundColor((Integer)fieldValue);
    }

    @SuppressWarnings({ "unchecked", "rawtypes"})
    public <C> void bindCollection(View view, Object fieldValue, Class<C> adapterClass, ListBinding listBinding) {
        List<C> items = (List<C>) fieldValue;
        ListView listView = (ListView) view;

        // create list adapter
        DataAdapter<?> adapter = new DataAdapter(context, items, listBinding.layoutId(), listBinding.fieldNames(), listBinding.viewIds());
        listView.setAdapter(adapter);
    }

    /**
     * Only Boolean values change visibility; others are ignored. false hides the view as GONE
     * unless useGoneWhenHidden is false, in which case it becomes INVISIBLE.
     */
    public void bindFlag(View view, final Object fieldValue, final boolean useGoneWhenHidden) {
        if (fieldValue instanceof Boolean) {
            boolean visible = (Boolean) fieldValue;
            view.setVisibility(visible ? View.VISIBLE : useGoneWhenHidden ? View.GONE : View.INVISIBLE);
        }
    }

    public void bindWebContent(WebView view, Object fieldValue) {
        if (fieldValue instanceof String) {
            try
            {
                view.getSettings().setDefaultTextEncodingName("UTF-8");
                view.getSettings().setBuiltInZoomControls(true);
                // URLEncoder turns spaces into '+', and these are turned back into spaces so
                // loadData does not show them as plus signs. Every other special character stays
                // percent-encoded.
                String content = URLEncoder.encode((String) fieldValue, "utf-8").replaceAll("\\+", " ");
                view.loadData(content, "text/html", "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats with the annotation's pattern, dd/MM/yyyy by default. When stringResId is set, the
     * formatted date is passed as the argument to that string resource.
     */
    public void bindDate(TextView view, Date fieldValue, AdapterData adapterData) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(adapterData.datePattern());
        String value = fieldValue == null ? "" : dateFormat.format(fieldValue);
        if (adapterData.stringResId() != 0) {
            value = context.getString(adapterData.stringResId(), value);
        }
        view.setText(value);
    }

    /**
     * Without an annotation the value's toString() is shown as is. A non-empty fontAsset is loaded
     * from assets and applied on every bind.
     */
    public void bindText(TextView view, Object fieldValue, AdapterData adapterData) {
        String value = "";
        if (fieldValue == null) {
            value = "";
        } else {
            value = fieldValue.toString();
        }
        if (adapterData != null && adapterData.stringResId() != 0) {
            value = context.getString(adapterData.stringResId(), value);
            view.setText(value);
        } else {
            view.setText(value);
        }
        if (adapterData != null && !adapterData.fontAsset().equals("")) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), adapterData.fontAsset());
            view.setTypeface(typeface);
        }
    }

    /**
     * Tags the ImageView with its position so a late result can check it, and replaces any earlier
     * callback for this view id and position. The bitmap returned at once is shown, or the
     * placeholder if it is null. When the loader reports a bitmap later, dispatchData delivers it
     * only if some registered ImageView still carries this position as its tag.
     */
    public void bindImage(final ImageView imageView, final String imageUrl, final ResourceType resourceType, final int viewId, final int position, final int placeholderResId) {
        imageView.setTag(position);

        // register callback to process dispatchData calls
        viewRegistry.setCallback(viewId, position, new ViewRegistry.ViewDataCallback() {
            @Override
            public void onBind(View view, Object imageData) {
                setBitmapOrPlaceholder((ImageView) view, (Bitmap) imageData, placeholderResId);
            }
        });

        Bitmap b = imageLoader.loadImage(imageUrl, resourceType, new ImageLoader.LoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                viewRegistry.dispatchData(viewId, position, bitmap);
            }
        });
        setBitmapOrPlaceholder(imageView, b, placeholderResId);
    }

    private void setBitmapOrPlaceholder(ImageView imageView, Bitmap bitmap, int placeholderResId) {
        if (bitmap == null) {
            imageView.setImageResource(placeholderResId);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Any reflection failure becomes a RuntimeException naming the member, and the original cause
     * is not attached.
     */
    private <C> Object readValue(C data, AccessibleObject accessibleObj) {
        try {
            if (accessibleObj instanceof Field) {
                return ((Field) accessibleObj).get(data);
            } else {
                return ((Method) accessibleObj).invoke(data);
            }
        } catch (Exception e) {
            throw new RuntimeException("error while obtaining value of " + accessibleObj);
        }
    }

    /**
     * getMethod and getField see only public members, inherited ones included. A method is looked
     * up first, so a public no-argument method wins over a field of the same name.
     */
    public <C> AccessibleObject findAccessor(C data, String fieldName) {
        AccessibleObject accessibleObj = null;
        try {
            accessibleObj = data.getClass().getMethod(fieldName);
        } catch (NoSuchMethodException e) {
            try {
                accessibleObj = data.getClass().getField(fieldName);
            } catch (NoSuchFieldException e1) {
                e.printStackTrace();
                throw new RuntimeException("there is no element with such name " + fieldName, e);
            }
        }
        return accessibleObj;
    }

    /**
     * RUNTIME retention is required because bindFields reads the annotation through reflection
     * while binding.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AdapterData {
        public static enum AdapterDataType {STRING, IMAGE, DATE, WEB_CONTENT, COLLECTION, FLAG, COLOR, CHECK, COMPLEX, RATING};

        AdapterDataType type() default AdapterDataType.STRING;
        ResourceType resourceType() default ResourceType.INTERNET_CONTENT;
        int resourceId() default 0;
        String datePattern() default "dd/MM/yyyy";
        ListBinding listBinding() default @ListBinding;
        boolean useGoneWhenHidden() default true;

        int stringResId() default 0;
        String fontAsset() default "";
        ComplexBinding complexBinding() default @ComplexBinding;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ListBinding {
        Class<?> adapterClass() default Object.class;
        String[] fieldNames() default {};
        int[] viewIds() default {};
        int layoutId() default android.R.layout.simple_list_item_1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ComplexBinding {
        Class<?> binderClass() default Object.class;
        String[] fieldNames() default {};
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only lasts until the next initViewHolder call, which replaces it with the row's id.
     */
    public void setDefaultViewId(int defaultViewId)
    {
        this.defaultViewId = defaultViewId;
    }
}
