package li.yapp.sdk.module;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type that GlideRequests keeps as its default options.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
