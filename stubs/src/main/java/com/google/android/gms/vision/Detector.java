// Stand-in for play-services-vision's Detector (not served before AndroidX): finds items in the
// frames a CameraSource hands it and passes them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            this.processor = processor;
        }
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        synchronized (processorLock) {
            if (processor != null) {
                processor.receiveDetections(new Detections<>(items));
            }
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * Holds only the items in this stub, while play-services-vision's Detections also carries the
     * frame metadata and whether the detector is operational.
     */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
