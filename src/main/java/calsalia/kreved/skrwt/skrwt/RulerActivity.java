/*
 * Shows the ruler layout, registers itself as the RulerView listener, and logs each position the
 * ruler reports under the "RULER" tag, so ruler movement can be watched in logcat.
 */
package calsalia.kreved.skrwt.skrwt;

import calsalia.kreved.skrwt.skrwt.controls.RulerView;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

public class RulerActivity extends AppCompatActivity implements RulerView.Listener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruler);
        RulerView ruler = (RulerView) findViewById(R.id.ruler);
        ruler.setListener(this);
    }

    @Override
    public void onPositionChanged(float position) {
        Log.d("RULER", "New position: "+position);
    }
}
