package unnamed;

/** Handed to a @PermissionRationale method: proceed() asks for the permission again, cancel() drops the request. */
public interface PermissionRationaleRequest {

    void proceed();

    void cancel();
}
