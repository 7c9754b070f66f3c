/*
 * Centres a CameraController's focus indicator on a tapped point when the animation starts, keeps
 * it inside the preview view, and hides it when the animation ends; cancel and repeat do nothing.
 */
package com.letv.media;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.view.View;
import android.widget.RelativeLayout;

final class PositionAnimationListener implements AnimatorListener {
    final CameraController owner;
    final float targetX;
    final float targetY;

    PositionAnimationListener(CameraController owner, float targetX, float targetY){
        super();
        this.owner = owner;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) owner.focusIndicator.getLayoutParams();
        // Margins centre the indicator on the target; for width 100 at targetX 30, leftMargin is
        // 30 - 50 = -20, then clamped to 0 below.
        param.leftMargin = (int) (targetX - param.width / 2);
        param.topMargin = (int) (targetY - param.height / 2);
        // The right and bottom clamps run before the zero clamps; if the indicator is wider than
        // the preview, the margin therefore ends at 0. Example: preview width 1080, width 100,
        // targetX 1070 gives 1020, clamped to 980.
        if (param.leftMargin > owner.previewView.getWidth() - param.width) {
            param.leftMargin = owner.previewView.getWidth()
                    - param.width;
        }
        if (param.leftMargin < 0) {
            param.leftMargin = 0;
        }
        if (param.topMargin > owner.previewView.getHeight()
                - param.height) {
            param.topMargin = owner.previewView.getHeight()
                    - param.height;
        }
        if (param.topMargin < 0) {
            param.topMargin = 0;
        }

        owner.focusIndicator.setLayoutParams(param);
        owner.focusIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.focusIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
