/*
 * Keeps a stack of screens and moves between them with a horizontal slide. push adds a screen
 * unless it is already on top, and pop removes the top screen to show the one below it. Both send
 * paired NavEvents: the WILL_ events before the slide starts and the DID_ events when the incoming
 * screen's animation ends. animateTransition places the incoming view and slides both views by a
 * full view width, and animateLayout runs each slide as a matrix tween while setting the view's
 * final frame at once. Every NavEvent carries the NavHostScreen this controller was built with.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.ralnevan.android.util.Logger;
import com.ralnevan.android.usbilling.AnalyticsHelper;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.selvolix.gamejs.ui.widgets.MatrixTweenAnimation;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.util.ArrayList;

public final class NavController extends ContainerScreen {
   private NavHostScreen host;
   private static String logTag = "GSNavController";

   /**
    * h is the host passed in every NavEvent and returned by getHost.
    */
   public NavController(Activity a, NavHostScreen h) {
       super(a);
       host = h;
   }

   // Properties

   public final NavHostScreen getHost() {
       return host;
   }

   /**
    * The last element is the top of the stack; peek reads it and throws on an empty stack.
    */
   private ArrayList<ScreenBase> screenStack = new ArrayList<ScreenBase>();

   // Navigation methods

   /**
    * Pushes a screen onto the stack unless it is already on top.
    * @param vc The ViewController to put in the vc stack
    */
   public final void push(final ScreenBase vc) {
       // tc becomes the current top, or stays null when the stack is empty.
       ScreenBase tc = null;
       if(screenStack.size() > 0) {
           try {
                tc = this.peek();
               
               } catch (IndexOutOfBoundsException e) {
                   e.printStackTrace();
               
               }
           
       }
       // Only the top is compared, using equals, so a screen that is already lower in the stack is
       // added again as a second entry.
       if(vc.equals(tc)) {
           Logger.debug(logTag, "Already on this controller");
       
       } else {
           if(tc == null) {
               Logger.debug(logTag, "current VC is null");
           
           } else {
               Logger.debug(logTag, "current VC is" + tc.getClass().getName());
       
           }

           // Push the view into the vc stack
           screenStack.add(vc);
           // Events go out in this order: WILL_HIDE to the old top, WILL_PUSH to the new one, and
           // after the slide DID_HIDE then DID_PUSH.
           if(tc != null) {
               tc.onNavEvent(new NavEvent(NavEvent.NavEventTypes.WILL_HIDE, host, this));
           }
           vc.onNavEvent(new NavEvent(NavEvent.NavEventTypes.WILL_PUSH, host, this));
           // Start animating the transition
           final ScreenBase vcToHide = tc;
           final NavController controller = this;
           // Forward slide: the new screen comes in from the right while the old one leaves to the
           // left.
           animateTransition(tc, vc, false, new NavController.NavigationCallback() {
               @Override
               public void onDone() {
                   if(vcToHide != null) {
                       vcToHide.onNavEvent(new NavEvent(NavEvent.NavEventTypes.DID_HIDE, host, controller));
                   }
            vc.onNavEvent(new NavEvent(NavEvent.NavEventTypes.DID_PUSH, host, controller));
       
               }
           });

       }

   }
   
   /**
    * Removes only the top screen; goBack calls this.
    */
   public final void pop() { 
       
       ScreenBase target = null;
       
       // With one screen or none, target stays null and nothing is popped: there is nothing to
       // go back to.
       if (screenStack.size() > 1) {
           try {
               target = screenStack.get(screenStack.size() - 2);
               
           } catch (IndexOutOfBoundsException e) {
               e.printStackTrace();
           
           }
       }
       if(target != null) {
           Logger.debug(logTag, "target VC is " + target.getClass().getName());    
           this.popTo(target);     
       }
   }

   /**
    * Removes the screens above target and returns them top first, or returns null when target is
    * already on top. target must be in the stack below the top, because the loop ends only when
    * peek returns it. pop always passes the second entry, so one pass removes only the top.
    */
   private ArrayList<ScreenBase> popTo(final ScreenBase target) {
       ArrayList<ScreenBase> vcs = new ArrayList<ScreenBase>();
       // Compares by reference here, whereas push uses equals.
       if(screenStack.size() > 0 && screenStack.get(screenStack.size()-1) == target) {
           // Already on target VC
           Logger.debug(logTag,"pop to current view");
           return null;
       
       } else {
           // Find the current VC on the top of the stack
           ScreenBase tc = null;
           if(screenStack.size() > 0) {
               tc = screenStack.get(screenStack.size() - 1 );
           
           }
               
           // Peek ahead to find target
           ScreenBase toHide = null;

           // Removes screens from the top until the target, which pop takes from the stack, is on
           // top.
           do {
               toHide = null;
               try {
                   toHide = screenStack.get(screenStack.size() - 1);
               
               } catch (IndexOutOfBoundsException e) {
               
               } 
               if (toHide == null) {
                   break;
               
               }
               Logger.debug(logTag, "removing view " + toHide.getClass().getName());
               screenStack.remove(toHide);
               vcs.add(toHide);
           
           } while (this.peek()!= target);


           // WILL_POP goes to the old top and WILL_RESHOW to the new top before the reverse slide;
           // DID_RESHOW and then DID_POP follow when it ends.
           if(tc != null) {
               tc.onNavEvent(new NavEvent(NavEvent.NavEventTypes.WILL_POP, host, this));    
           
           }

           final ScreenBase vcToShow = this.peek();
           vcToShow.onNavEvent(new NavEvent(NavEvent.NavEventTypes.WILL_RESHOW, host, this));
           // vcToHide is the last screen removed, the one just above target, and it is the one
           // that gets DID_POP.
           final ScreenBase vcToHide = toHide;
           final NavController controller = this;
           this.animateTransition(tc, vcToShow, true, new NavigationCallback() {
               @Override
               public void onDone() {
        if (vcToShow != null) {
            vcToShow.onNavEvent(new NavEvent(NavEvent.NavEventTypes.DID_RESHOW, host, controller));
        
        }
        if(vcToHide != null) {
            vcToHide.onNavEvent(new NavEvent(NavEvent.NavEventTypes.DID_POP, host, controller));
        
        }
       
    }

       });

       }

       return vcs;

   }

   // Animation
   public interface NavigationCallback {
       void onDone();
   
 }

   private void animateTransition(final ScreenBase from, 
		   						  final ScreenBase to, 
		   						  boolean reverse, 
		   						  final NavigationCallback callback) {
       // Positions come from the controller view's current size. With width 720, a forward slide
       // moves the incoming view from x 720 to 0 and the outgoing view from 0 to -720; reverse
       // swaps the signs.
       int screenWidth = this.getView().getWidth();
       int screenHeight = this.getView().getHeight();
       
       ScreenRect toStart = new ScreenRect(reverse ? -screenWidth : screenWidth, 0, screenWidth, screenHeight);
       ScreenRect toEnd = new ScreenRect(0, 0, screenWidth,screenHeight);
       ScreenRect fromStart = new ScreenRect(0, 0,screenWidth, screenHeight);
       ScreenRect fromEnd = new ScreenRect(reverse ? screenWidth : -screenWidth, 0, screenWidth, screenHeight);
       
       if (to != null) {
           // The incoming view is moved to its start frame and added as a child if it is not one
           // already, which gives it the parent that animateLayout needs to animate it.
           to.getView().setOriginAndSize(toStart.left, toStart.top, toStart.width, toEnd.height);           
           if (this.getView().indexOfChild(to.getView()) == -1) {
               this.getView().addView(to.getView());
           }
       }
       if (from != null) {
           // The outgoing view's callback does nothing; completion depends only on the incoming
           // view's animation.
           this.animateLayout(from.getView(), fromStart, fromEnd, new TransitionCallback() {
               public void onDone() {
               }
           });   
       }
       if (to != null) {
           final NavController self = this;
           // When this animation ends, the outgoing view is removed from the controller's view and
           // the caller's callback runs. With no incoming screen the callback is never called.
           this.animateLayout(to.getView(), toStart, toEnd, new TransitionCallback() {
               public void onDone() {
                   if (from != null) {
                       self.getView().removeView(from.getView());
                   }
                   callback.onDone();
               }
           });   
       }
       // Analytics is reported when the transition starts, not when it ends.
       AnalyticsHelper.reportNavigation(from, to);
       
   }

   public interface TransitionCallback {
       void onDone();
   
 }

   /**
    * With no parent, no animation runs and the callback is never called; in both cases the layout
    * is set to its final frame immediately.
    */
   private void animateLayout(UILayout layout, ScreenRect from, ScreenRect to, final TransitionCallback callback) {
       
       Float[] fOrigin = from.toFloatArray();
       Float[] tOrigin = to.toFloatArray();
       ViewGroup p = (ViewGroup)layout.getParent();
       if(p != null) {
           Matrix toMat = new Matrix();
           Matrix fromMat = new Matrix();
           toMat.postScale(1, 1);
           // The animation goes from the start offset back to the identity matrix, because
           // setOriginAndSize below already puts the layout at its final position.
           toMat.postTranslate(fOrigin[0] - tOrigin[0],  fOrigin[1] - tOrigin[1]);
           MatrixTweenAnimation ma = new MatrixTweenAnimation(toMat, fromMat);
           // The tween lasts 600 ms and eases in and out. ZORDER_TOP draws it above the other
           // view, and fillAfter keeps the end transform, which is the identity.
           ma.setDuration(600);
           ma.setInterpolator(new AccelerateDecelerateInterpolator());
           ma.setZAdjustment(Animation.ZORDER_TOP);
           ma.setFillAfter(true);
           ma.setAnimationListener(new Animation.AnimationListener() {
               public void onAnimationEnd(Animation animation) {
                   if (callback != null) {
                       callback.onDone();
                   }
               }

            public void onAnimationRepeat(Animation animation) {
            
            }

            public void onAnimationStart(Animation animation) {
            
            }    
               
           });
           // The parent is invalidated before the animation starts so that it redraws.
           p.invalidate();
           layout.startAnimation(ma);
           
       }
       // set frame to final state
       layout.setOriginAndSize(to.left, to.top, to.width, to.height);
       
   }
   
   /**
    * Throws IndexOutOfBoundsException on an empty stack; push checks the size before calling it.
    */
   private ScreenBase peek() throws IndexOutOfBoundsException {
       return screenStack.get(screenStack.size() - 1);
   
 }

   public final void goBack() {
       this.pop();
  
 }

   /**
    * Counts stack entries, including any screen pushed twice.
    */
   public final int size() {
       return screenStack.size();
  
 }



}
