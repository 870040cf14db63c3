/*
 * Wraps the system vibrator. makeVibrator fetches the Vibrator service on first use, keeps it in
 * an instance field, and starts one vibration: a timing pattern below Android O or a one-shot
 * effect from O on. hasVibrator queries a fresh service handle on each call.
 */
package com.melnelia.ane.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibratorCenter {

    /**
     * Set on the first makeVibrator call and reused afterwards.
     */
    private Vibrator mVivrator;

    public void makeVibrator(Context context, int duration, int amplitude,int repeat,int audioAttributes){
        // 获取系统震动服务
        if (mVivrator == null)
            mVivrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); //震动
        if (mVivrator != null) {
            //第一个：是等待多久震动，
            //第二个是震动时长
            long[] pattern = {0,duration};
            //第二个参数是重复起始下标，-1为不重复，0一直震动
            if (mVivrator.hasVibrator()) {
                // Below API 26, repeat is passed as the pattern's repeat index and amplitude is
                // unused; from 26 on, the one-shot effect uses amplitude and ignores repeat.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                    builder.setFlags(audioAttributes);
                    mVivrator.vibrate(pattern, repeat, builder.build());
                }else{
                    // createOneShot throws unless duration is above zero and amplitude is 1–255 or
                    // DEFAULT_AMPLITUDE.
                    VibrationEffect effect = VibrationEffect.createOneShot(duration, amplitude);
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                    builder.setFlags(audioAttributes);
                    if ( effect != null ) {
                        mVivrator.vibrate(effect, builder.build());
                    }
                }
            }
        }
    }

    // 是否有震动设备
    public boolean hasVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            return vibrator.hasVibrator();
        }
        return false;
    }

}
