package types

/** The splash screen's progress. */
enum class LoadingState {
    isLoading,
    isUpdating,
    isLoaded
}
