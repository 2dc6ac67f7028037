package io.soltavio.kumu.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no shadow of ServiceWorkerController: here the page runs no service worker. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
