/*
 * Fills fields annotated with ViewBindId by finding views under a root view and assigning them
 * through reflection, so an Activity or any other holder object gets its views without explicit
 * findViewById calls. The Activity entry point uses the window's decor view as the root and
 * delegates to the two-argument form, which collects the holder's declared fields and passes them
 * to bindId.
 */
package com.caltanix.sdk.ViewAnnotation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.lang.reflect.Field;

public class ViewBindUtils {

    /**
     * 把注解@ViewBindId的域，和R.id.xxx 绑定一起
     */
    public static void BindAnalyz(Activity act){
        BindAnalyz(act,act.getWindow().getDecorView());
    }
    /**
     * Uses getDeclaredFields, so fields that the holder inherits from a superclass are not bound.
     */
    public static void BindAnalyz(Object act,View view){
        Class clazz= act.getClass();
        Field[] fields=clazz.getDeclaredFields();
        bindId(fields,act,view);
    }

    private static void bindId(Field[] fields,Object act,View view){
        for(Field f:fields){
            f.setAccessible(true); //设置些属性是可以访问的
            ViewBindId annotation=f.getAnnotation(ViewBindId.class);//得到此属性的annotation
            if(annotation!=null) {//如果有注解
                Object boundView = null;
                try {
                    // The id is resolved against the current activity's resources, not the view's;
                    // when no view has that id, findViewById returns null and the field is set to
                    // null.
                    boundView = view.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(),annotation.id()));//拿到对应contentview中ID的view
                    f.set(act,boundView);
                } catch (Exception e) {
                    // Failures are caught per field, so one bad field does not stop the remaining
                    // fields from binding.
                    e.printStackTrace();
                }
            }
        }
    }

    private static View bindLayout(Field[] fields,Activity act){
        LayoutInflater inflater = (LayoutInflater) act.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(Field f:fields){
            f.setAccessible(true);
            ViewBindInflater annotation=f.getAnnotation(ViewBindInflater.class);
            if(annotation!=null) {
                Object inflated;
                try {
                    inflated = inflater.inflate(ResourceUtils.getLayoutId(act, annotation.layout()), null);
                    f.set(act,inflated);

                    return (View)f.get(act);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
