/*
 * Abstract base for fragments that publish through a Facebook login. A FacebookLoginHelper is
 * built each time the view is created, and its login success, error and token-change events are
 * mapped to the subclass hooks onPublished and onPublishCancelled, with canPublish deciding
 * whether a token tracker is used. Activity results reach the helper's callback manager before the
 * base class sees them. onDestroy stops and drops the tracker and the callback manager, so
 * isPublishing returns false after it.
 */
package com.velbevik.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.AccessTokenTracker;
import com.velbevik.Navigator;
import com.velbevik.dao.services.facebook.FacebookLoginListener;
import com.velbevik.generated.FacebookLoginHelper;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

public abstract class FacebookPublishFragment extends BaseMtripFragment
{

   private FacebookLoginHelper publisher;

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The login result is handed to the callback manager first; the base class then does its
      // retry and task handling.
      if (publisher != null && publisher.callbackManager != null)
      {
         publisher.callbackManager.onActivityResult(requestCode, resultCode, data);
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      if (publisher != null)
      {
         publisher.callbackManager = null;
         if (publisher.accessTokenTracker != null)
         {
            AccessTokenTracker tracker = publisher.accessTokenTracker;
            // stop tracking before the tracker is released
            if (tracker.isTracking())
            {
               tracker.stopTracking();
            }
            publisher.accessTokenTracker = null;
         }
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      // A recreated view would otherwise leave the previous helper's tracker running next to the
      // new one.
      if (publisher != null && publisher.accessTokenTracker != null && publisher.accessTokenTracker.isTracking())
      {
         publisher.accessTokenTracker.stopTracking();
      }
      this.publisher = new FacebookLoginHelper(new FacebookLoginListener()
      {
         @Override
         public void onLoginFinished()
         {
            FacebookPublishFragment.this.onPublished();
         }

         @Override
         public void onLoginError(Exception e)
         {
            if (e != null)
            {
               // The error text is followed by the exception message when an exception was given.
               Navigator.showMessage(getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + e.getMessage(), FacebookPublishFragment.this.getActivity());
            }
            else
            {
               Navigator.showMessage(getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later), FacebookPublishFragment.this.getActivity());
            }
         }

         @Override
         public boolean usesAccessTokenTracker()
         {
            // With canPublish true the helper tracks the token, and any token change is reported
            // as a cancelled publish.
            return FacebookPublishFragment.this.canPublish();
         }

         @Override
         public void onAccessTokenChanged()
         {
            FacebookPublishFragment.this.onPublishCancelled();
         }
      }, (BaseMtripActivity) getActivity());
   }

   protected abstract void onPublished();

   protected abstract boolean canPublish();

   protected abstract void onPublishCancelled();

   public final boolean isPublishing()
   {
      return publisher != null && publisher.callbackManager != null;
   }

   /**
    * Closes the enclosing dialog if there is one, otherwise the activity's screen.
    */
   public final void dismissSelf()
   {
      Fragment parent = getParentFragment();
      if (parent instanceof DialogFragment)
      {
         ((DialogFragment) parent).dismiss();
      }
      else
      {
         ((BaseMtripActivity) getActivity()).closeScreen();
      }
   }
}
