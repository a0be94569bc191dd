parcelable android.graphics.Bitmap;
interface com.zenridex.servicelibrary.ITPPrinterCallBack;
