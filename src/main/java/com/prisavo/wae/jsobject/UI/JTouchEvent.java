/*
 * Forwards touch, wheel and gesture input to a script object as messages. hold, holdWheel and
 * holdGesture register this object in fields of the host view and activity, which other code reads
 * to reach the matching fire methods. release clears all three slots at once. Each fire method
 * sends a named event with its coordinates, scroll amounts or velocities through MessageManager
 * under objectId.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class JTouchEvent extends WaeAbstractJsObject {
    public boolean EmuKeyFlag = false;
    @Override
    protected void init() {

    }

    @Override
    public void destory() {
        release();
        super.destory();
    }

    public void release(){
        Log.d("JTouchEvent","release JTouchEvent");
        // Clears every slot whether or not this object is the one held there, so releasing one
        // instance also unregisters another.
        view.jTouchEvent =null;
        view.activity.jTouchEventWheel = null;
        view.activity.jTouchEventGestureObj = null;
    }

    public void hold(){
        Log.d("JTouchEvent","hold JTouchEvent");
        view.jTouchEvent = this;
    }

    public void holdWheel(){
        view.activity.jTouchEventWheel = this;
    }

    public void fireEvent(int action, int x, int y){
        String actionType = null;
        // Only these four actions have names. Any other action, such as a pointer down, leaves
        // actionType null, and nothing is sent.
        switch(action){
            case MotionEvent.ACTION_DOWN:
                actionType = "Down";
                break;
            case MotionEvent.ACTION_MOVE:
                actionType = "Move";
                break;
            case MotionEvent.ACTION_UP:
                actionType = "Up";
                break;
            case MotionEvent.ACTION_CANCEL:
                actionType = "Cancel";
                break;
        }
        if(actionType != null)
            MessageManager.sendMessage(view ,objectId , actionType, x, y);
    }
    public void fireWheelEvent(int action, int hscroll, int vscroll){
        MessageManager.sendMessage(view ,objectId , "Wheel", action, hscroll, vscroll);
    }

    //手势处理
    public void holdGesture(boolean hold){
        // Passing false empties the gesture slot even if a different object holds it.
        if(hold){
            view.activity.jTouchEventGestureObj = this;
        }else{
            view.activity.jTouchEventGestureObj = null;
        }
    }
    public void fireGestureDownEvent(){
        MessageManager.sendMessage(view ,objectId , "GestureDown");
    }
    public void fireScrollEvent(float distanceX,float distanceY){
        MessageManager.sendMessage(view ,objectId , "Scroll", distanceX, distanceY);
    }
    public void fireFlingEvent(float velocityX,float velocityY,float moveX,float moveY){
        MessageManager.sendMessage(view ,objectId , "Fling", velocityX, velocityY, moveX, moveY);
    }

    public void setEmuKey(boolean flag){
        EmuKeyFlag = flag;
    }
}
