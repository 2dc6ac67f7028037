package io.soltavio.kumu;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import io.soltavio.kumu.engine.AlarmEnginePlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The AlarmEngine Capacitor plugin must be registered before super.onCreate.
    registerPlugin(AlarmEnginePlugin.class);
    // BridgeActivity builds the Capacitor bridge here, loading only plugins registered so far.
    super.onCreate(savedInstanceState);
  }
}
