/*
 * Decides whether a Docker manifest fetched through a proxy repository should be quarantined, by
 * running the embedded CLI policy evaluator against the matching upstream image. evaluate collects
 * the server credentials from ClmConnector and the upstream URL and decrypted registry login from
 * the repository configuration. It builds a command-line argument array and runs the evaluator,
 * which writes a JSON result to a temporary file. processEvaluationResult reads that file, saves
 * the scan id and image public id through AssetAttributeStorage, and marks the asset quarantined
 * when the policy action is FAIL. getEvaluationReportUrl later reads those saved ids to build a
 * report link, so it yields null for an asset that has never been evaluated.
 */
package com.telralix.nexus.clm.firewall.docker;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationData;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.insight.brain.client.PolicyAction;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.brain.client.ResultData;
import com.telralix.insight.json.store.JsonUtils;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.cli.DefaultPolicyEvaluator;
import com.telralix.insight.scan.cli.ExitException;
import com.telralix.insight.scan.cli.Parameters;
import com.telralix.insight.scan.cli.Scanner;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.hash.internal.JavaDigester;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.datastore.AssetAttributeStorage;

import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.bootstrap.entrypoint.configuration.ApplicationDirectories;
import org.sonatype.nexus.common.app.BaseUrlManager;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Singleton
@Service
public class DockerManifestEvaluationServiceIqCli
    extends ComponentSupport
    implements DockerManifestEvaluationService
{
  /**
   * A feature switch that defaults to true. When it is false, evaluate returns a non-quarantined
   * result and getEvaluationReportUrl returns null, without any scan.
   */
  private final boolean containerImagesEvalEnabled;
  private final ClmConnector clmConnector;
  private final AssetAttributeStorage assetAttributeStorage;
  private final DeploymentAccess deploymentAccess;
  private final BaseUrlManager baseUrlManager;
  private final SecretsService secretsService;
  /**
   * This directory is handed to every scan through a -D property and is shared by all evaluations.
   */
  private final Path workDirectory;

  @Autowired
  public DockerManifestEvaluationServiceIqCli(
      @Value("${nexus.container.images.eval.enabled:true}") final boolean containerImagesEvalEnabled,
      final ClmConnector clmConnector,
      final AssetAttributeStorage assetAttributeStorage,
      final DeploymentAccess deploymentAccess,
      final BaseUrlManager baseUrlManager,
      final SecretsService secretsService,
      final ApplicationDirectories applicationDirectories,
      @Value("${nexus.firewall.container.workdirectory:}") final String workDirectory)
  {
    this.containerImagesEvalEnabled = containerImagesEvalEnabled;
    this.clmConnector = clmConnector;
    this.assetAttributeStorage = assetAttributeStorage;
    this.deploymentAccess = deploymentAccess;
    this.baseUrlManager = baseUrlManager;
    this.secretsService = secretsService;
    // If the property is unset or blank, a subfolder named sonatype-firewall-container-images
    // under the application temporary directory is used. Otherwise the configured path is used as
    // given. The directory is only created later, inside evaluate.
    this.workDirectory = StringUtils.isBlank(workDirectory) ?
        applicationDirectories.getTemporaryDirectory().toPath().resolve("sonatype-firewall-container-images") :
        Path.of(workDirectory);
  }

  /**
   * Perform docker manifest evaluation using IQ CLI scanner command
   * 
   * @param repository the docker repository
   * @param asset the docker asset to evaluate
   * @return the evaluation result
   */
  @Override
  public RepositoryComponentEvaluationDataList evaluate(final Repository repository, final Asset asset) {
    RepositoryComponentEvaluationDataList evaluationResult = new RepositoryComponentEvaluationDataList();
    // Returns a list holding one entry with quarantine false, so callers always receive exactly
    // one result in this case.
    if (!this.containerImagesEvalEnabled) {
      evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(false));
      return evaluationResult;
    }
    // Assets that are not manifests are let through the same way, without a scan.
    if (!DockerManifestEvaluationUtils.isDockerManifest(asset)) {
      evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(false));
      return evaluationResult;
    }
    // The directory is created only when it is missing, and a failed mkdirs stops the evaluation
    // before any arguments are built.
    if (!this.workDirectory.toFile().exists() && !this.workDirectory.toFile().mkdirs()) {
      throw new DockerEvaluationIllegalStateException("Unable to create work directory: " + this.workDirectory);
    }
    // The base URL is passed to the scanner as the -rmbu value, so a blank one is rejected up
    // front.
    if (StringUtils.isBlank(this.baseUrlManager.getUrl())) {
      throw new DockerEvaluationIllegalStateException("Base URL is mandatory for Docker manifest evaluation");
    }
    // This stays empty unless a configuration exists and its type is USER. An empty value later
    // switches the arguments to PKI authentication.
    String credentials = "";
    if (this.clmConnector.getConfiguration() != null &&
        ClmAuthenticationType.USER.equals(this.clmConnector.getConfiguration().getAuthenticationType())) {
      // Joins the two values with a colon, so user admin with password pw becomes admin:pw, which
      // is the value that follows -a.
      credentials = String.format("%s:%s",
          this.clmConnector.getConfiguration().getUsername(),
          this.clmConnector.getConfiguration().getPassword());
    }
    // A trailing slash is stripped so that joining the image path below never produces a double
    // slash. A blank result means the repository has no upstream to scan.
    String remoteRegistryUrl = StringUtils.removeEnd(repository.getConfiguration().attributes("proxy").get("remoteUrl", String.class), "/");
    if (StringUtils.isBlank(remoteRegistryUrl)) {
      throw new DockerEvaluationIllegalStateException("Remote registry URL not found for repository: " + repository.getName());
    }
    String remoteRegistryUsername = null;
    String remoteRegistryDecryptedPassword = null;
    // Registry credentials are read only when the httpclient attributes contain an authentication
    // map. The stored password is encrypted and is decrypted through SecretsService before use.
    if (repository.getConfiguration().attributes("httpclient") != null && repository.getConfiguration().attributes("httpclient").contains("authentication")) {
      Map<?, ?> authentication = MapUtils.emptyIfNull(repository.getConfiguration().attributes("httpclient").get("authentication", Map.class));
      remoteRegistryUsername = authentication.get("username").toString();
      final String remoteRegistryPassword = authentication.get("password").toString();
      remoteRegistryDecryptedPassword = new String(this.secretsService.from(remoteRegistryPassword).decrypt());
    }
    Component component = asset.component().get();
    log.debug("Evaluating Docker manifest for component: {}", component.name());
    File scanResultFile = null;
    // Names without a slash get the library/ prefix, so nginx becomes library/nginx, while org/app
    // stays as it is.
    String imageFullName = component.name().contains("/") ? component.name() : "library/" + component.name();
    // For an upstream R, the image library/nginx and the version 1.25, the argument is the fixed
    // prefix followed by R/library/nginx:1.25.
    String containerArgument = String.format("sonatypeFirewallContainer:%s/%s:%s", remoteRegistryUrl, imageFullName, component.version());
    try {
      // The file is created inside the try block so that the finally block removes it on every
      // path; deleteQuietly also accepts null if creation failed.
      scanResultFile = getFileForEvaluationResult();
      // Options and values alternate in pairs, and index 1 holds the credential string. The PKI
      // branch below relies on that position.
      String[] args = new String[]{
          "-a", credentials,
          "-i", "ignored-application-id",
          "-t", "proxy",
          "-s", this.clmConnector.getConfiguration().getUrl().toExternalForm(),
          "-r", scanResultFile.getAbsolutePath(),
          "-rmi", this.deploymentAccess.getId(),
          "-rmbu", this.baseUrlManager.getUrl(),
          "-rpi", repository.getName(),
          "-D", "NEXUS_CONTAINER_IMAGE_SCAN_STORAGE_PATH=" + this.workDirectory.toAbsolutePath()
      };
      // For PKI, "-a" is replaced by the flag and the empty credential at index 1 is removed, so
      // the array begins with --pki-authentication, -i, and so on.
      if (credentials.isEmpty()) {
        args[0] = "--pki-authentication";
        args = ArrayUtils.remove(args, 1);
      }
      // Registry login is passed only when both the username and the decrypted password are
      // non-blank, each as its own -D pair.
      if (StringUtils.isNoneBlank(remoteRegistryUsername, remoteRegistryDecryptedPassword)) {
        args = ArrayUtils.add(args, "-D");
        args = ArrayUtils.add(args, "NEXUS_CONTAINER_IMAGE_REGISTRY_USER=" + remoteRegistryUsername);
        args = ArrayUtils.add(args, "-D");
        args = ArrayUtils.add(args, "NEXUS_CONTAINER_IMAGE_REGISTRY_PASSWORD=" + remoteRegistryDecryptedPassword);
      }
      // The image reference goes last, after every option.
      args = ArrayUtils.add(args, containerArgument);
      DefaultPolicyEvaluator evaluator = buildPolicyEvaluator();
      // When run returns normally, the result file is processed with no exit exception.
      evaluator.run(new Parameters(args));
      this.processEvaluationResult(repository, asset, component, scanResultFile, evaluationResult, null);
    } catch (ExitException e) { // Some scenarios where the scan process exits with a non-zero exit code, but the result is expected to be processed
      this.processEvaluationResult(repository, asset, component, scanResultFile, evaluationResult, e);
    } catch (Exception e) {
      // Every other failure, including any RuntimeException thrown while processing, is wrapped
      // with the original message.
      throw new RuntimeException("Error performing the container image evaluation: " + e.getMessage(), e);
    } finally {
      FileUtils.deleteQuietly(scanResultFile);
    }
    return evaluationResult;
  }

  /**
   * This method returns the URL for the Docker manifest evaluation report. It is used for
   * showing the quarantine message in the UI.
   * 
   * @param repository the repository
   * @param asset the component asset
   * @return the report URL or null if not found
   */
  @Override
  public String getEvaluationReportUrl(Repository repository, Asset asset) {
    if (!this.containerImagesEvalEnabled) {
      return null;
    }
    if (!DockerManifestEvaluationUtils.isDockerManifest(asset)) {
      return null;
    }
    if (this.clmConnector.getConfiguration() == null) {
      log.warn("Cannot generate report URL for asset {}: CLM Connector configuration is not set", asset.path());
      return null;
    }
    String serverUrl = StringUtils.removeEnd(this.clmConnector.getConfiguration().getUrl().toExternalForm(), "/");
    String scanId = assetAttributeStorage.getLastScanId(asset);
    String containerImagePublicId = assetAttributeStorage.getContainerImagePublicId(asset);
    // If the asset passed in lacks either id, the asset stored at the same path is looked up
    // through the content facet, and both ids are read from it instead.
    if (StringUtils.isAnyBlank(scanId, containerImagePublicId)) { // This is required it seems there are 2 assets
      // that should be linked in order to obtain the report URL
      Optional<FluentAsset> storedAsset = repository.facet(ContentFacet.class).assets().path(asset.path()).find();
      if (storedAsset.isPresent()) {
        scanId = assetAttributeStorage.getLastScanId(storedAsset.get());
        containerImagePublicId = assetAttributeStorage.getContainerImagePublicId(storedAsset.get());
      }
    }
    // The check is repeated because the stored asset may be absent or may also lack an id.
    if (StringUtils.isAnyBlank(scanId, containerImagePublicId)) {
      log.warn("Cannot generate report URL for asset {}: missing scanId or containerImagePublicId", asset.path());
      return null;
    }
    // For server S, public id P and scan id X, the result is
    // S/ui/links/malware-defense/containerReport/P/report/X. The trailing slash was stripped from
    // S above.
    String result = String.format("%s/ui/links/malware-defense/containerReport/%s/report/%s", serverUrl, containerImagePublicId, scanId);
    log.debug("Component report url is {} for docker manifest asset {}", result, asset.path());
    return result;
  }

  /**
   * Processes the evaluation result file and updates the evaluation result object accordingly. If provided exit exception,
   * it means that some rethrow in case of unexpected behaviour or processing errors.
   * @param repository the docker repository
   * @param asset the docker asset
   * @param component the component that is evaluated
   * @param scanResultFile the evaluation result file
   * @param evaluationResult the evaluation result object
   * @param exitException the exception that caused the exit, if any
   */
  private void processEvaluationResult(
      Repository repository,
      Asset asset,
      Component component,
      File scanResultFile,
      RepositoryComponentEvaluationDataList evaluationResult,
      ExitException exitException) 
  {
    // Used only in error messages, in the form name:version, for example nginx:1.25.
    String componentDisplayName = String.format("%s:%s", component.name(), component.version());
    // A missing or zero-length file counts as no result. Whenever an exit exception is present, it
    // becomes the cause of the error thrown.
    if (scanResultFile != null && scanResultFile.exists() && scanResultFile.length() != 0) {
      try {
        ResultData resultData = JsonUtils.read(scanResultFile, ResultData.class);
        // A result without a policy action cannot decide quarantine, so it is treated as a failure
        // instead of defaulting to allow.
        if (resultData == null || StringUtils.isBlank(resultData.policyAction)) {
          if (exitException != null) {
            throw new RuntimeException("Error performing the container image evaluation: " + exitException.getMessage(), exitException);
          } else {
            throw new RuntimeException("No result data found in the scan result file for component: " + componentDisplayName);
          }
        }
        // Both ids are stored before the decision is added, and getEvaluationReportUrl reads them
        // later to build the report link.
        this.assetAttributeStorage.setLastScanId(repository, asset, resultData.scanId);
        this.assetAttributeStorage.setContainerImagePublicId(repository, asset, resultData.applicationId);
        // Only the exact FAIL action quarantines; any other action string produces a
        // non-quarantined entry.
        boolean isQuarantined = PolicyAction.FAIL.toString().equals(resultData.policyAction);
        evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(isQuarantined));
      } catch (IOException e) {
        // Parse errors are logged with the file path before being rethrown, since the file is
        // deleted in evaluate's finally block.
        log.error("Error processing the evaluation response file: {}", scanResultFile.getAbsolutePath(), e);
        throw new RuntimeException("Error processing the evaluation response for component: " + component.name(), e);
      }
    } else {
      if (exitException != null) {
        throw new RuntimeException("Error performing the container image evaluation: " + exitException.getMessage(), exitException);
      } else {
        throw new RuntimeException("No scan result file found for component: " + componentDisplayName);
      }
    }
  }

  /**
   * Creates a temporary file to store the evaluation result for docker image processing.
   * @return a File obj for the evaluation result.
   * @throws IOException if the temporary file cannot be created.
   */
  @VisibleForTesting
  File getFileForEvaluationResult() throws IOException {
    // The file is created in the JVM default temporary directory, not the work directory. Tests
    // can override this method because it is package-visible.
    return File.createTempFile("docker-firewall-scan-result-", ".json");
  }

  /**
   * Builds a fresh scanner and REST client chain on every call, so no evaluator state carries over
   * between evaluations. Tests can override this method to supply a stub.
   */
  @VisibleForTesting
  DefaultPolicyEvaluator buildPolicyEvaluator() {
    ScanPropertiesLoader configLoader = new ScanPropertiesLoader();
    // Given this class's logger, so the scanner's output appears under this component's log
    // category.
    ClientScanner clientScanner = new ClientScanner(log);
    FileScanner fileScanner = new FileScanner(
        new DefaultDigester(new JavaDigester()),
        new Anonymizer());
    ScanWriterFactory writerFactory = new ScanWriterFactory();
    Scanner scanner = new Scanner(configLoader, clientScanner, fileScanner, writerFactory);
    RestClientFactory restClientFactory = new RestClientFactory();
    return new DefaultPolicyEvaluator(scanner, restClientFactory);
  }
}
