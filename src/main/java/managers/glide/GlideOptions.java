package managers.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default request options type GlideRequests keeps (see its setRequestOptions).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
