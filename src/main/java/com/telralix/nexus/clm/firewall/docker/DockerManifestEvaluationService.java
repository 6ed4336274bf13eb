package com.telralix.nexus.clm.firewall.docker;

import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

/**
 * Evaluates docker manifests using the Nexus Firewall Container Images Evaluation Service
 */
public interface DockerManifestEvaluationService {

  /**
   * Perform docker manifest evaluation using the Nexus Firewall Container Images Evaluation Service.
   * 
   * @param repository docker manifest repository.
   * @param asset docker manifest asset.
   * 
   * @return RepositoryComponentEvaluationDataList evaluation results.
   */
  RepositoryComponentEvaluationDataList evaluate(Repository repository, Asset asset);

  /**
   * Retrieves the url to be used for the report iframe for docker manifests
   * 
   * @param repository - docker manifest repository.
   * @param asset - docker manifest asset.
   * @return component report url.
   */
  String getEvaluationReportUrl(Repository repository, Asset asset);
}
