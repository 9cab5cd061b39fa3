/*
 * Stand-in for Firebase's FirebaseOptions: the four fields the app hands over, checked as the
 * real builder does (apiKey and applicationId are required).
 */
package com.google.firebase;

public final class FirebaseOptions {

  private final String apiKey, applicationId, projectId, gcmSenderId;

  private FirebaseOptions(Builder b) {
    apiKey = b.apiKey;
    applicationId = b.applicationId;
    projectId = b.projectId;
    gcmSenderId = b.gcmSenderId;
  }

  public static final class Builder {
    private String apiKey, applicationId, projectId, gcmSenderId;

    public Builder setApiKey(String v) { apiKey = v; return this; }
    public Builder setApplicationId(String v) { applicationId = v; return this; }
    public Builder setProjectId(String v) { projectId = v; return this; }
    public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }

    public FirebaseOptions build() {
      if (apiKey == null || apiKey.isEmpty()) throw new IllegalStateException("ApiKey must be set.");
      if (applicationId == null || applicationId.isEmpty())
        throw new IllegalStateException("ApplicationId must be set.");
      return new FirebaseOptions(this);
    }
  }
}
