/*
 * Dialog fragment that opens the back camera and scans frames for QR and Code 39 barcodes with ML
 * Kit. onCreate starts fetching the CameraX provider and makes the scanner and a single-thread
 * executor. onCreateView inflates the preview and asks for camera permission if needed.
 * onViewCreated waits for the provider and binds preview and analysis to this fragment's
 * lifecycle. Each analyzed frame goes to the scanner: the first raw value containing "sn" is
 * handed to the target fragment through ScanBarcodeListener and closes the dialog, while other
 * values are shown in the text view. onDestroy releases the executor and the scanner.
 */
package com.melmetec.secureguardclient.Dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.melmetec.secureguardclient.R;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialogBarcodeScan extends DialogFragment
{
    /**
     * Created in onCreate and resolved in onViewCreated, which relies on onCreate having run
     * first.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private BarcodeScanner _scanner;
    private ExecutorService _excCam;
    /**
     * Built once in the constructor; only the QR and Code 39 formats are recognized.
     */
    private final BarcodeScannerOptions _optsScan;
    private PreviewView _preVwCam;
    private TextView _txtVwBarcodeScan;
    private Context _ctxParent;

    public DialogBarcodeScan()
    {
        _optsScan = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_CODE_39)
                .build();
    }

    public static DialogBarcodeScan newInstance()
    {
        return new DialogBarcodeScan();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Prefers the hosting activity, falling back to the attach context; the permission check
        // reads this, so it needs onAttach to have run.
        _ctxParent = getActivity();
        if(_ctxParent == null){
            _ctxParent = context;
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Camera view Setup
        cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        // Analyzer callbacks run on this one thread, so frames are handled one at a time and off
        // the main thread.
        _excCam = Executors.newSingleThreadExecutor();
        // Barcode Scanner setup
        _scanner = BarcodeScanning.getClient(_optsScan);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Dialog dlgThis = getDialog();
        if (dlgThis != null) {
            Window w = dlgThis.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
            }
        }
        View view = inflater.inflate(R.layout.dialog_barcode_scan, container, false);
        _preVwCam = view.findViewById(R.id.preVwCam);
        _txtVwBarcodeScan = view.findViewById(R.id.txtVwBarcodeScan);

        // Camera Permission Check
        if (!isCamPermissionGranted()) {
            requestCamPermission();
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The listener runs on the main thread once the future has completed, so get() returns
        // without blocking here.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }


    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(_preVwCam.getSurfaceProvider());

        // Asks for about 1280x720 frames; KEEP_ONLY_LATEST drops frames that arrive while one is
        // still being analyzed, so no backlog builds up.
        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

        imageAnalysis.setAnalyzer(_excCam, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy image) {
                // ImageProxy.getImage is an opt-in CameraX API, hence the suppression; a null
                // image skips scanning for that frame.
                @SuppressLint("UnsafeOptInUsageError") Image mediaImage = image.getImage();
                int rotationDegrees = image.getImageInfo().getRotationDegrees();
                if (mediaImage != null) {
                    InputImage inputImage = InputImage.fromMediaImage(mediaImage, rotationDegrees);
                    // process is asynchronous, so the ImageProxy must stay open until a listener
                    // closes it; CameraX delivers no further frame to the analyzer until then.
                    _scanner.process(inputImage)
                            .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                @Override
                                public void onSuccess(List<Barcode> barcodes) {
                                    // Task completed successfully
                                    StringBuilder str = new StringBuilder();
                                    // Raw values without "sn" are joined with no separator, so
                                    // codes "AB" and "CD" show as "ABCD".
                                    for (Barcode itr : barcodes) {
                                        Rect bounds = itr.getBoundingBox();
                                        Point[] corners = itr.getCornerPoints();
                                        String rawValue = itr.getRawValue();
                                        if (rawValue != null) {
                                            // A raw value containing "sn" is treated as the wanted
                                            // code. It goes to the fragment set as this dialog's
                                            // target, cast to ScanBarcodeListener; a failed cast
                                            // is caught below. With no target, the dialog stays
                                            // open.
                                            if (rawValue.contains("sn")) {

                                                try {
                                                    ScanBarcodeListener listener = (ScanBarcodeListener) getTargetFragment();

                                                    // Send the scanned barcode back up to the parent
                                                    if (listener != null) {
                                                        listener.onBarcodeScan(rawValue);
                                                        dismiss();
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                // Returning here stops looking at the remaining
                                                // barcodes of this result.
                                                return;
                                            }
                                            str.append(rawValue);
                                        }
                                    }
                                    // An empty result list clears the text to "".
                                    _txtVwBarcodeScan.setText(str);
                                    image.close();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Task failed with an exception
                                    _txtVwBarcodeScan.setText("No Barcode");
                                    image.close();
                                }
                            });
                }
            }
        });
        // The analysis and preview use cases are bound together to the back camera and follow this
        // fragment's lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The camera was unbound at this fragment's ON_DESTROY, so its thread and scanner can go
        _excCam.shutdown();
        _scanner.close();
    }

    private boolean isCamPermissionGranted()
    {
        return ActivityCompat.checkSelfPermission(_ctxParent, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the hosting activity with request code 0, so any answer is delivered to that activity.
     */
    private void requestCamPermission()
    {
        final Activity context = getActivity();
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA} , 0);
    }

    /**
     * Implemented by the fragment that opens this dialog, so it can receive the scanned string.
     */
    public interface ScanBarcodeListener
    {
        void onBarcodeScan(String strBarCode);
    }
}
