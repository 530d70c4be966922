/*
 * A full-screen dialog fragment previews a list of business cards, one per slot of a horizontal
 * swipe view, and lets the user flip each card between front and back, delete the shown card, or
 * close. The caller must pass the card list, the image source mode, the first index, delete
 * visibility and a delete handler through the setters before showing it. onCreateDialog builds the
 * dialog and wires the buttons and taps, then initBusinessCardView positions the scroll view and
 * calls updateBusinessCardViews. That method rebuilds businessCardStatusList, which the tap
 * handler reads to flip sides. A delete shrinks the shared list and redraws, or closes once it is
 * empty.
 */
package com.jalnovan.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMBusinessCardPreviewInfo;
import com.jalnovan.android.common.CRMBusinessCardUtil;
import com.jalnovan.android.custom.CRMBusinessCardPreviewHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the scroll view's swipe listener, registered in initBusinessCardView, so an
 * upward swipe closes the preview.
 */
public class S03_13_CustomerBusinessCardPreviewActivity extends DialogFragment implements CRMBusinessCardPreviewHorizontalScrollView.onUpSwipeListener {

    /**
     * Chooses how updateBusinessCardViews fills the images. UUID mode loads them through
     * CRMBusinessCardUtil, and URI mode decodes them from content URIs. A null flag takes the URI
     * drawing path, but removeBusinessCard deletes content only for FLAG_URI.
     */
    public enum BusinessCardPreviewInfoFlag {
        FLAG_UUID, FLAG_URI
    }

    /**
     * Which face of a card is visible, kept per card in BusinessCardStatus and toggled by
     * businessCardViewTapped.
     */
    public enum BusinessCardSide {
        FRONT_SIDE, BACK_SIDE
    }

    /**
     * Called after the current card has already been removed from the list and before the dialog
     * redraws or closes, so the handler sees the shortened list.
     */
    public interface DeleteButtonHandler {
        void onDeleteButtonClick();
    }

    /**
     * Per-card display state. Each flag is set to true or false on every path of
     * updateBusinessCardViews, so the unboxing comparisons in businessCardViewTapped never meet
     * null.
     */
    private class BusinessCardStatus {
        public ImageView FrontImage;
        public ImageView backImage;
        public BusinessCardSide currentSide;
        public Boolean existFrontImage;
        public Boolean existBackImage;
    }

    /**
     * Holds the caller's own list object, not a copy, so removeBusinessCard changes the caller's
     * list as well. A null value makes onCreate close the fragment.
     */
    private List<CRMBusinessCardPreviewInfo> businessCardPreviewInfoList;
    /**
     * Rebuilt on every updateBusinessCardViews call. Entry i belongs to card i and to layout slot
     * i, which is the position the tap listeners pass in.
     */
    private ArrayList<BusinessCardStatus> businessCardStatusList;

    /**
     * Read only once, in initBusinessCardView. Later redraws take the index from the scroll view
     * and clamp it.
     */
    private int businessCardFirstIndex;
    /**
     * Only ever switches the delete button to visible. When false, the button keeps whatever
     * visibility the layout gives it.
     */
    private boolean  enableDeleteButton;
    private BusinessCardPreviewInfoFlag businessCardPreviewInfoFlag;
    private DeleteButtonHandler deleteButtonHandler;

    public void setBusinessCardPreviewInfoFlag(BusinessCardPreviewInfoFlag infoFlag) {
        businessCardPreviewInfoFlag = infoFlag;
    }

    public void setBusinessCardPreviewInfoList(List<CRMBusinessCardPreviewInfo> infoList) {
        businessCardPreviewInfoList = infoList;
    }

    public void setBusinessCardFirstIndex(int index) {
        businessCardFirstIndex = index;
    }

    public void setEnableDeleteButton(boolean flag){
        enableDeleteButton = flag;
    }

    public void setDeleteButtonHandler(DeleteButtonHandler handler){
        deleteButtonHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (a rotation, say), the preview has lost the caller's cards and
        // handler, which the setters gave and can't be saved, so it closes without a dialog.
        if (businessCardPreviewInfoList == null) {
            setShowsDialog(false);
            // setShowsDialog(false) comes first, so the fragment does not go on to build a dialog
            // whose code reads the missing list.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());

        // タイトル非表示
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウト設定
        dialog.setContentView(R.layout.activity_03_13_customer_business_card_preview);
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Integer arithmetic gives 60*255/100 = 15300/100 = 153, a black backdrop that is about
        // 60% opaque.
        colorDrawable.setAlpha(60*255/100);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        // Must follow setContentView and precede initBusinessCardView, because
        // setBusinessCardViewSize measures the full screen and the views must already exist to be
        // found.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initBusinessCardView(dialog);

        // 閉じるボタン
        ImageButton closeButton = dialog.findViewById(R.id.customer_business_card_preview_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 削除ボタン
        ImageButton deleteButton = (ImageButton) dialog.findViewById(R.id.customer_business_card_preview_button_delete);

        // Nothing here hides the button, so it stays visible once the flag is true.
        if (enableDeleteButton) {
            deleteButton.setVisibility(View.VISIBLE);
        }

        // The order matters here. The card is removed first, then the handler is told, then the
        // now smaller list decides between closing and redrawing. The redraw clamps the scroll
        // index so it never points past the last card.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeBusinessCard();

                if (deleteButtonHandler != null) {
                    deleteButtonHandler.onDeleteButtonClick();
                }

                if (businessCardPreviewInfoList.size() == 0) {
                    dismiss();
                }
                else {
                    updateBusinessCardViews(dialog);
                }
            }
        });
        
        // 名刺タップ ************************
        ImageView imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_front_image_View1);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(0);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_back_image_View1);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(0);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_front_image_View2);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(1);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_back_image_View2);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(1);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_front_image_View3);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(2);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_back_image_View3);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(2);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_front_image_View4);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(3);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_back_image_View4);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(3);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_front_image_View5);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(4);
            }
        });

        imageView = (ImageView) dialog.findViewById(R.id.customer_business_card_preview_back_image_View5);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessCardViewTapped(4);
            }
        });
        
        // 名刺タップ ************************

        return dialog;
    }

    /**
     * The start index and the swipe listener are set only here. Later redraws after a delete call
     * updateBusinessCardViews directly.
     */
    private void initBusinessCardView(Dialog dialog) {
        // for type Horizontal **************
        CRMBusinessCardPreviewHorizontalScrollView layout = (CRMBusinessCardPreviewHorizontalScrollView)dialog.findViewById(R.id.customer_business_card_preview_horizontal_scroll);

        layout.setCurrentBusinessCardIndex(businessCardFirstIndex);
        layout.setListener(this);

        updateBusinessCardViews(dialog);
    }

    /**
     * The scroll index is clamped before the count is set. For example, with three cards at index
     * 2, deleting leaves a size of 2, and 2 >= 2 moves the index to 1. setTargetPosition then
     * scrolls to that card.
     */
    private void updateBusinessCardViews(Dialog dialog) {
        // for type Horizontal **************
        CRMBusinessCardPreviewHorizontalScrollView scrollView = (CRMBusinessCardPreviewHorizontalScrollView) dialog.findViewById(R.id.customer_business_card_preview_horizontal_scroll);
        if (scrollView.getCurrentBusinessCardIndex() >= businessCardPreviewInfoList.size()) {
            scrollView.setCurrentBusinessCardIndex(businessCardPreviewInfoList.size() - 1);
        }
        scrollView.setBusinessCardCount(businessCardPreviewInfoList.size());
        scrollView.setTargetPosition();

        businessCardStatusList = new ArrayList<BusinessCardStatus>();

        // 各名刺のレイアウトはスクロールビュー直下の LinearLayout の子
        LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);

        // 初期化
        for (int i = 0 ; i < linearLayout.getChildCount(); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(i);
            ImageView frontImageView = (ImageView) relativeLayout.getChildAt(0);
            ImageView backImageView = (ImageView) relativeLayout.getChildAt(1);
            frontImageView.setVisibility(View.GONE);
            backImageView.setVisibility(View.GONE);
        }

        if (businessCardPreviewInfoFlag == BusinessCardPreviewInfoFlag.FLAG_UUID) {
            BaseActivity baseActivity = new BaseActivity();

            for (int i = 0; i < businessCardPreviewInfoList.size(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(i);
                ImageView frontImageView = (ImageView) relativeLayout.getChildAt(0);
                ImageView backImageView = (ImageView) relativeLayout.getChildAt(1);
                // One progress bar per slot is handed to both the front and the back load.
                ProgressBar progressBar = (ProgressBar) relativeLayout.getChildAt(2);

                setBusinessCardViewSize(dialog, frontImageView);
                setBusinessCardViewSize(dialog, backImageView);

                BusinessCardStatus businessCardStatus = new BusinessCardStatus();
                businessCardStatus.FrontImage = frontImageView;
                businessCardStatus.backImage = backImageView;

                CRMBusinessCardPreviewInfo businessCardInfo = businessCardPreviewInfoList.get(i);

                // A missing UUID marks the side as absent, so businessCardViewTapped will never
                // flip to it.
                if (businessCardInfo.getFrontPictureUUID() != null) {
                    CRMBusinessCardUtil util = new CRMBusinessCardUtil();
                    util.getBusinessCardImage(baseActivity, frontImageView, progressBar, businessCardInfo.getFrontPictureUUID());

                    businessCardStatus.existFrontImage = true;
                }
                else {
                    businessCardStatus.existFrontImage = false;
                }

                if (businessCardInfo.getBackPictureUUID() != null) {
                    CRMBusinessCardUtil util = new CRMBusinessCardUtil();
                    util.getBusinessCardImage(baseActivity, backImageView, progressBar, businessCardInfo.getBackPictureUUID());

                    businessCardStatus.existBackImage = true;
                }
                else {
                    businessCardStatus.existBackImage = false;
                }

                businessCardStatus.currentSide = BusinessCardSide.FRONT_SIDE;

                frontImageView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the back view's layout space, so a flip only
                // swaps which face is shown.
                backImageView.setVisibility(View.INVISIBLE);

                // Added in list order, so index i of the status list stays aligned with card i and
                // slot i.
                businessCardStatusList.add(businessCardStatus);
            }
        }
        else {
            for (int i = 0; i < businessCardPreviewInfoList.size(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(i);
                ImageView frontImageView = (ImageView) relativeLayout.getChildAt(0);
                ImageView backImageView = (ImageView) relativeLayout.getChildAt(1);

                setBusinessCardViewSize(dialog, frontImageView);
                setBusinessCardViewSize(dialog, backImageView);

                BusinessCardStatus businessCardStatus = new BusinessCardStatus();
                CRMBusinessCardPreviewInfo businessCardInfo = businessCardPreviewInfoList.get(i);

                if (businessCardInfo.getFrontPictureUri() != null) {
                    try {
                        Bitmap bitmap = null;
                        // ImageDecoder exists only from API 28. Older devices use
                        // MediaStore.Images.Media.getBitmap for the same content URI.
                        if (Build.VERSION.SDK_INT < 28) {
                            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), businessCardInfo.getFrontPictureUri());
                        }
                        else {
                            ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), businessCardInfo.getFrontPictureUri());
                            bitmap = ImageDecoder.decodeBitmap(source);
                        }

                        frontImageView.setImageBitmap(bitmap);

                        businessCardStatus.existFrontImage = true;
                    }
                    catch (Exception e) {
                        Log.d(getClass().getSimpleName(), "*** 表面名刺取得失敗:" + e.getLocalizedMessage());

                        businessCardStatus.existFrontImage = false;
                    }
                }
                else {
                    businessCardStatus.existFrontImage = false;
                }

                if (businessCardInfo.getBackPictureUri() != null) {
                    try {
                        Bitmap bitmap = null;
                        if (Build.VERSION.SDK_INT < 28) {
                            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), businessCardInfo.getBackPictureUri());
                        }
                        else {
                            ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), businessCardInfo.getBackPictureUri());
                            bitmap = ImageDecoder.decodeBitmap(source);
                        }

                        backImageView.setImageBitmap(bitmap);

                        businessCardStatus.existBackImage = true;
                    }
                    catch (Exception e) {
                        Log.d(getClass().getSimpleName(), "*** 裏面名刺取得失敗:" + e.getLocalizedMessage());

                        businessCardStatus.existBackImage = false;
                    }
                }
                else {
                    businessCardStatus.existBackImage = false;
                }

                // Unlike the UUID branch, the views are stored after loading, but they still go
                // into the status before it is added to the list.
                businessCardStatus.FrontImage = frontImageView;
                businessCardStatus.backImage = backImageView;
                businessCardStatus.currentSide = BusinessCardSide.FRONT_SIDE;

                frontImageView.setVisibility(View.VISIBLE);
                backImageView.setVisibility(View.INVISIBLE);

                businessCardStatusList.add(businessCardStatus);
            }
        }
    }

    /**
     * Removes the card at the scroll view's current index, which is the one on screen. In URI mode
     * the front and back content are also deleted through the content resolver before the entry
     * leaves the list.
     */
    private void removeBusinessCard() {
        // for type Horizontal **************
        CRMBusinessCardPreviewHorizontalScrollView scrollView = (CRMBusinessCardPreviewHorizontalScrollView) getDialog().findViewById(R.id.customer_business_card_preview_horizontal_scroll);
        int index = scrollView.getCurrentBusinessCardIndex();

        if (businessCardPreviewInfoFlag == BusinessCardPreviewInfoFlag.FLAG_URI) {
            CRMBusinessCardPreviewInfo businessCardPreviewInfo = businessCardPreviewInfoList.get(index);

            if (businessCardPreviewInfo.getFrontPictureUri() != null) {
                getActivity().getContentResolver().delete(businessCardPreviewInfo.getFrontPictureUri(), null, null);
            }

            if (businessCardPreviewInfo.getBackPictureUri() != null) {
                getActivity().getContentResolver().delete(businessCardPreviewInfo.getBackPictureUri(), null, null);
            }
        }

        businessCardPreviewInfoList.remove(index);
    }

    /**
     * Gives each card view the screen width less a 16 dp margin on each side, with a height of two
     * thirds of that width. For example, a 1080 px wide screen at density 3 gives a margin of 48
     * px, a width of 1080 - 96 = 984 and a height of 984*2/3 = 656.
     */
    private void setBusinessCardViewSize(Dialog dialog, ImageView imageView) {
        WindowManager wm = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int viewMargin = 16;

        int width = point.x - (convertDpToPixel(dialog, viewMargin ) * 2);
        int height = width * 2 / 3;

        // The existing layout params are changed in place and set again, so the view requests a
        // new layout with the new size.
        ViewGroup.LayoutParams currentLayoutParams = imageView.getLayoutParams();
        currentLayoutParams.width = width;
        currentLayoutParams.height = height;

        imageView.setLayoutParams(currentLayoutParams);
    }

    /**
     * The cast truncates toward zero. At density 2.625, 16 dp is 42.0 and becomes 42 px, and at
     * density 1.5, 15 dp is 22.5 and becomes 22.
     */
    private int convertDpToPixel(Dialog dialog, int dp) {
        float density = dialog.getContext().getResources().getDisplayMetrics().density;
        int pixel = (int) (dp * density);

        return pixel;
    }

    /**
     * Flips only when the other face has an image. A tap on a card with only one side leaves it
     * unchanged, and the visibility of the two views and currentSide always change together.
     */
    private void businessCardViewTapped(int position) {
        BusinessCardStatus businessCardStatus = businessCardStatusList.get(position);

        if (businessCardStatus.currentSide == BusinessCardSide.FRONT_SIDE) {
            if (businessCardStatus.existBackImage == true) {
                businessCardStatus.FrontImage.setVisibility(View.INVISIBLE);
                businessCardStatus.backImage.setVisibility(View.VISIBLE);

                businessCardStatus.currentSide = BusinessCardSide.BACK_SIDE;
            }
        }
        else if (businessCardStatus.currentSide == BusinessCardSide.BACK_SIDE) {
            if (businessCardStatus.existFrontImage == true) {
                businessCardStatus.backImage.setVisibility(View.INVISIBLE);
                businessCardStatus.FrontImage.setVisibility(View.VISIBLE);

                businessCardStatus.currentSide = BusinessCardSide.FRONT_SIDE;
            }
        }
    }

    @Override
    public void onUpSwipe() {
        dismiss();
    }
}
