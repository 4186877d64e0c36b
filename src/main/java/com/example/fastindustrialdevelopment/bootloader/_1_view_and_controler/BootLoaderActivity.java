/*
 * Sends the program bytes from AssemblyResult to a device through ConnectionViewModel, over a
 * channel the user picks. onCreate inflates the layout and calls setupViews, which gets the
 * activity-scoped view model, shows the icon of its current channel and binds its live data to the
 * status text, percentage, progress bar and log. The channel button opens ManageChannelActivity,
 * and its result updates the icon, the view model's title and its selected device.
 */
package com.example.fastindustrialdevelopment.bootloader._1_view_and_controler;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.ui.model.ConnectionViewModel;
import com.example.fastindustrialdevelopment.ASMPart.AssemblyResult;
import com.grafcetstudio.R;

import java.util.Objects;

public class BootLoaderActivity extends AppCompatActivity {
    private ConnectionViewModel viewModel;
    private Intent channelIntent;
    private ImageView deviceImage;

    private void setupViews() {

        Button bootButton = findViewById(R.id.btn_boot_f);
        Button chooseChannelButton = findViewById(R.id.btn_choose_channel_f);
        TextView textState = findViewById(R.id.state_f);
        TextView tvPercent = findViewById(R.id.tv_percent_f);
        ProgressBar progressBar = findViewById(R.id.progressBar_f);
        TextView tvLog = findViewById(R.id.tv_message_f);
        deviceImage = findViewById(R.id.d_active_device);
        tvLog.setMovementMethod(new ScrollingMovementMethod());

        // getTitle and the observers below need the view model, so it is obtained and initialised
        // first; after a configuration change the provider returns the retained instance.
        viewModel = createViewModel(this, ConnectionViewModel.class);
        viewModel.initManager();

        channelIntent = new Intent(this, ManageChannelActivity.class);

        // Only the four known titles change the icon; any other title leaves the image as
        // inflated.
        switch (viewModel.getTitle()) {
            case "Usb":
                deviceImage.setImageResource(R.drawable.usb);
                break;
            case "Bluetooth":
                deviceImage.setImageResource(R.drawable.bt);
                break;
            case "AudioJack":
                deviceImage.setImageResource(R.drawable.jack_);
                break;
            case "Wifi":
                deviceImage.setImageResource(R.drawable.wifi);
                break;
        }

        viewModel.getPrimaryText().observe(this, textState::setText);
        // Each level updates the text and the bar together, e.g. 42 shows "42%" and sets the
        // progress to 42.
        viewModel.getLevel().observe(this, integer -> {
            tvPercent.setText(String.valueOf(integer));
            tvPercent.append("%");
            progressBar.setProgress(integer);
        });
        // Log messages are appended rather than replaced, so the view keeps the history and the
        // scrolling movement method lets the user scroll back through it.
        viewModel.getSecondaryText().observe(this, tvLog::append);
        // buttons for boot and channel selection
        bootButton.setOnClickListener(this::onFlashClick);
        chooseChannelButton.setOnClickListener(this::onChooseChannelClick);
    }

    private void onFlashClick(View view) {
        viewModel.connect(AssemblyResult.getProgramBytes(), null);
    }

    private void onChooseChannelClick(View view) {
        // Request code 9 is not read back, because onActivityResult tests only the result code.
        startActivityForResult(channelIntent, 9);
    }

    /**
     * The application-backed factory can build view models that take an Application, and the
     * activity scope keeps the instance across configuration changes.
     */
    protected final <T extends ViewModel> T createViewModel(AppCompatActivity activity, Class<T> modelClass) {
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication());
        return new ViewModelProvider(activity, factory).get(modelClass);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extras keys "add" and "device" are the ones ManageChannelActivity puts. For a
        // Bluetooth row only "add" is put when the row is tapped, because "device" was put on the
        // same result intent when the Bluetooth list was built. requireNonNull throws if the
        // result carries no extras.
        if (resultCode == RESULT_OK) {
            String address = Objects.requireNonNull(data.getExtras()).getString("add");
            String activeDevice = data.getExtras().getString("device");
            switch (activeDevice) {
                case "Usb":
                    deviceImage.setImageResource(R.drawable.usb);
                    viewModel.setTitle("Usb");
                    break;
                case "Bluetooth":
                    deviceImage.setImageResource(R.drawable.bt);
                    viewModel.setTitle("Bluetooth");
                    break;
                case "AudioJack":
                    deviceImage.setImageResource(R.drawable.jack_);
                    viewModel.setTitle("AudioJack");
                    break;
                case "Wifi":
                    deviceImage.setImageResource(R.drawable.wifi);
                    viewModel.setTitle("Wifi");
                    break;
            }
            viewModel.selectDevice(activeDevice, address);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bootloader);
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is closed when the screen is left. On a configuration change the retained
        // view model keeps it, and the recreated screen observes it again.
        if (!isChangingConfigurations()) viewModel.disconnect();
    }
}
