/*
 * Package-private callback for a rotation angle change around a focus point.
 */
package com.veldavio.common.widgets.photoview;

interface OnRotateListener {
    void onRotate(float deltaAngle, float focusX, float focusY);

}
