package optional.mediaupload

/**
 * The module's bridge object, registered with the RN host in the main process.
 */
class RNBridgeApi
